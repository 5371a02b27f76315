/*
 * Walks the first-run walkthrough and the setup checklist on a tall screen, and checks how
 * setupSteps and missingRequired read the phone's state. Tests drive MainActivity through
 * TestPhone and screen. They act as the system would by granting permissions on the shadow
 * application, calling onRequestPermissionsResult, and setting TestPhone's battery and lock flags
 * or FullScreenIntents.allowed. They then pause and resume the activity so it re-reads its steps.
 * start and close bracket every test.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.fenvobex.pocketguard.TestPhone.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a screen tall enough to tap the checklist's buttons below its steps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntents::class], qualifiers = "w400dp-h3000dp")
class OnboardingAndSetupTest {
    private val screen = ComposeScreen()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shows(id: Int, vararg args: Any) = screen.shows(s(id, *args))

    @Before fun start() = TestPhone.start()
    @After fun close() = TestPhone.close()

    /** J1: the walkthrough's pages, the checklist after it on a first run, the tabs, and the guide reopening it. */
    @Test fun onboardingLeadsThroughSetupToTheTabsAndTheGuideReopensIt() {
        // Before onboarding, back doesn't close the walkthrough into the app: it leaves the app.
        val first = TestPhone.open().get()
        screen.idle()
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        // The second launch is still not onboarded, so the walkthrough starts again at page one.
        TestPhone.close()

        val activity = TestPhone.open().get()
        screen.idle()
        // Next steps through pages one to three; page four offers Start instead of Next.
        for (title in listOf(R.string.onboarding_1_title, R.string.onboarding_2_title, R.string.onboarding_3_title)) {
            assertTrue(screen.texts().toString(), shows(title))
            screen.tap(s(R.string.onboarding_next))
        }
        assertTrue(shows(R.string.onboarding_4_title))
        assertFalse("no skip on the last page", shows(R.string.onboarding_skip))
        // Start marks the app onboarded. The checklist only follows because required steps are
        // still open.
        screen.tap(s(R.string.onboarding_start))
        assertTrue(Prefs.onboarded(app))
        // Required steps are open on this phone, so the checklist follows; Later leaves it for the tabs.
        assertTrue(screen.texts().toString(), shows(R.string.ready_title))
        screen.tap(s(R.string.ready_later))
        assertTrue(screen.texts().toString(), shows(R.string.home_setup_title))

        // Home's guide reopens the walkthrough; once onboarded, back closes it.
        screen.tap(s(R.string.main_guide))
        // The reopened guide is paged forward once, so back is tested from page two and not from
        // the first page.
        screen.tap(s(R.string.onboarding_next))
        assertTrue(shows(R.string.onboarding_2_title))
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        assertFalse(activity.isFinishing)
        assertTrue(shows(R.string.home_setup_title))
        // Skip from the guide goes straight back to the tabs, not to the checklist.
        screen.tap(s(R.string.main_guide))
        // Skip returns to the tabs even though required steps are still open.
        screen.tap(s(R.string.onboarding_skip))
        assertTrue(shows(R.string.home_setup_title))
        assertFalse(shows(R.string.ready_title))
    }

    /**
     * J2 and J4: an arm tap with required steps open opens the checklist; each step's action (the permission
     * prompt, the system settings pages, a disclosed prompt) and the progress; Done then arms.
     */
    @Test fun armTapOpensTheChecklistWhoseStepsLeadToTheirPagesAndDoneArms() {
        // Onboarded with a secure lock, so only the lock step is done: the count starts at 1 of 4
        // required.
        Prefs.setOnboarded(app, true)
        TestPhone.secure(true)
        val controller = TestPhone.open()
        val activity = controller.get()
        screen.idle()
        screen.tap(s(R.string.main_arm))
        assertTrue(screen.texts().toString(), shows(R.string.ready_progress, 1, 4))
        // The arm tap only opened the checklist; no guard service has been asked to start.
        assertNull("nothing armed yet", shadowOf(app).nextStartedService)

        // Notifications: the system's permission prompt; granting it re-reads the steps.
        screen.tap(s(R.string.ready_do, s(R.string.ready_notifications)))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is granted on the shadow before the result is delivered, so the steps
        // find it granted when they are re-read.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.idle()
        assertTrue(screen.texts().toString(), shows(R.string.ready_progress, 2, 4))

        // Battery and full-screen: their system pages; coming back re-reads the steps.
        screen.tap(s(R.string.ready_do, s(R.string.ready_battery)))
        val battery = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery page is asked for with the app's own package as the data's scheme-specific
        // part.
        assertEquals(app.packageName, battery.data?.schemeSpecificPart)
        TestPhone.battery(true)
        // Pausing and resuming is the return from the settings page, which makes the checklist
        // re-read its steps.
        controller.pause().resume()
        screen.idle()
        screen.tap(s(R.string.ready_do, s(R.string.ready_full_screen)))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        // Flipping the shadow's flag plays the role of allowing full-screen intents on that page.
        FullScreenIntents.allowed = true
        controller.pause().resume()
        screen.idle()
        // All four required steps are now done.
        assertTrue(screen.texts().toString(), shows(R.string.ready_progress, 4, 4))

        // The optional camera step asks behind its disclosure.
        screen.tap(s(R.string.ready_do, s(R.string.ready_camera)))
        assertTrue(shows(R.string.disclose_camera))
        // CAMERA is requested only after OK on the disclosure.
        screen.tap("OK")
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Required steps done: Done finishes the checklist and, as an arm tap opened it, arms.
        screen.tap(s(R.string.ready_done))
        assertTrue(Prefs.armed(app))
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertFalse(shows(R.string.ready_title))
    }

    /** J2: the steps' done and required states follow the phone's lock, permissions and settings. */
    @Test fun setupStepsFollowThePhone() {
        // A bare phone: every required step open; a failed lock check adds "lock instantly" after the lock.
        Prefs.setLockCheck(app, Prefs.LockCheck.FAILED)
        // The order is fixed, and lock_delay sits right after lock only while the lock check is
        // FAILED.
        assertEquals(listOf("lock", "lock_delay", "notifications", "battery", "full_screen"),
            setupSteps(app).filter { it.required }.map { it.id })
        // Five required steps are open, one for each id listed above.
        assertEquals(5, missingRequired(app))

        // A secure lock that locks at once, and every grant: no required step left.
        Prefs.setLockCheck(app, Prefs.LockCheck.PASSED)
        TestPhone.ready()
        // With PASSED and TestPhone.ready no required step is left, so lock_delay has dropped out.
        assertEquals(0, missingRequired(app))
        // SOS recording needs both the camera and the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val steps = setupSteps(app)
        // CAMERA alone marks the camera step done while sos_record stays open; the pair compares
        // both at once.
        assertEquals(true to false, steps.single { it.id == "camera" }.done to steps.single { it.id == "sos_record" }.done)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(setupSteps(app).single { it.id == "sos_record" }.done)

        // Removing the lock reopens its step alone.
        TestPhone.secure(false)
        // Only the lock step reopens; every grant made earlier still counts.
        assertEquals(listOf("lock"), setupSteps(app).filter { it.required && !it.done }.map { it.id })
    }
}
