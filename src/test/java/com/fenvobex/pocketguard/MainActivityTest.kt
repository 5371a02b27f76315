/*
 * Checks that a fresh install's first launch lands on the walkthrough. The ComposeScreen is
 * created before TestPhone.open, and once idled its texts are searched for the first onboarding
 * title.
 */
package com.fenvobex.pocketguard

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun close() = TestPhone.close()

    @Test fun firstLaunchShowsTheOnboarding() {
        val screen = ComposeScreen()
        TestPhone.open()
        screen.idle()
        val title = RuntimeEnvironment.getApplication().getString(R.string.onboarding_1_title)
        assertTrue(screen.texts().toString(), screen.shows(title))
    }
}
