/*
 * Exercises the main screen of an onboarded, fully set-up phone: the bottom tabs and back, the
 * activity's own arm and fix-lock intents, and arming, disarming and stopping an alarm. Each test
 * opens MainActivity through TestPhone, then taps and reads the Compose tree through screen. A
 * service the app asked to start is built with Robolectric from the recorded intent and kept in
 * service, so close can destroy it. The assertions read Prefs, GuardState and the shadow queues
 * for notifications, toasts and started activities.
 */
package com.fenvobex.pocketguard

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntents::class])
class MainTabsTest {
    private val screen = ComposeScreen()
    /**
     * Stays null in tests that build no service; close destroys it only when it is set.
     */
    private var service: ServiceController<GuardService>? = null
    /**
     * Formats a string resource with its arguments, the same way the app fills them.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shows(id: Int, vararg args: Any) = screen.shows(s(id, *args))

    /** An onboarded app on a phone with every required setup step done. */
    @Before fun start() {
        TestPhone.start()
        Prefs.setOnboarded(app, true)
        TestPhone.ready()
    }

    @After fun close() {
        service?.destroy()
        TestPhone.close()
    }

    /**
     * Opens the activity and idles the Compose screen, so the first frame is composed before the
     * test reads it.
     */
    private fun launch(intent: Intent? = null) = TestPhone.open(intent).also { screen.idle() }
    private fun tab(name: String) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, name)

    /** J3: the bottom nav, back returning to Home, and the "tab" extra. */
    @Test fun bottomNavSwitchesTabsAndBackReturnsHome() {
        val activity = launch().get()
        // Each tab is paired with a text that only its page shows. phase_off_hint belongs to Home,
        // so when it is absent the page has replaced Home.
        for ((tab, page) in listOf(Tab.TRIGGERS to R.string.triggers_sub, Tab.HISTORY to R.string.history_empty,
            Tab.SETTINGS to R.string.test_title)) {
            screen.tap(s(tab.label))
            assertTrue(screen.texts().toString(), shows(page) && !shows(R.string.phase_off_hint))
            activity.onBackPressedDispatcher.onBackPressed()
            screen.idle()
            assertTrue(shows(R.string.phase_off_hint))
        }
        // Back pressed on Home itself finishes the activity instead of switching tabs.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("back on Home leaves the app", activity.isFinishing)
        TestPhone.close()

        // The tab extra is given by lower-case name here and by upper-case name below; both
        // resolve.
        launch(tab("history"))
        assertTrue(shows(R.string.history_empty))
        TestPhone.close()
        // The checklist by name (any case), here with the full-screen step open.
        launch(tab("SETUP"))
        assertTrue(screen.texts().toString(), shows(R.string.ready_progress, 3, 4))
    }

    /** J3: the self-targeted intents arm or open the lock settings; relaunched from history they do nothing. */
    @Test fun ownIntentsArmOrFixTheLockButNotFromHistory() {
        // Recents re-deliver an old intent with this flag, and the activity must act on none of
        // its arm or fixLock requests.
        val history = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        // Both arm and fixLock are set, yet no service and no activity is started.
        launch(MainActivity.intent(app, arm = true, fixLock = true).addFlags(history))
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)

        // Without a secure lock the arm is refused, with a word why.
        TestPhone.secure(false)
        // The controller is kept so later intents reach the already running activity.
        val controller = launch(MainActivity.intent(app, arm = true))
        assertEquals(s(R.string.main_need_lock), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.armed(app))

        // A running app gets them through onNewIntent.
        TestPhone.secure(true)
        // On a running activity newIntent goes through onNewIntent; fixLock opens the system
        // security settings.
        controller.newIntent(MainActivity.intent(app, fixLock = true))
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The history flag is ignored on this path too: the same arm intent without it, on the
        // next line, does arm.
        controller.newIntent(MainActivity.intent(app, arm = true).addFlags(history))
        assertFalse(Prefs.armed(app))
        controller.newIntent(MainActivity.intent(app, arm = true))
        assertTrue(Prefs.armed(app))
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /** J4: the power button arms the guard service (phase, timer, status notification with SOS) and disarms. */
    @Test fun powerButtonArmsAndDisarms() {
        launch()
        assertTrue(shows(R.string.phase_off_hint))
        screen.tap(s(R.string.main_arm))
        val start = shadowOf(app).nextStartedService
        assertEquals(GuardService::class.java.name, start.component?.className)
        // The timer counts from the tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        service = Robolectric.buildService(GuardService::class.java, start).create().startCommand(0, 1)
        screen.idle()
        assertTrue(screen.texts().toString(), shows(R.string.phase_waiting) && shows(R.string.phase_waiting_hint))
        assertTrue(screen.texts().toString(), shows(R.string.home_armed_for, "01:05"))

        // The status notification's title follows the phase, and its single action is SOS, whose
        // intent carries the same action as GuardService.sosIntent.
        val status = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.STATUS_ID)
        assertEquals(s(R.string.phase_waiting), status.extras.getCharSequence("android.title").toString())
        val sos = status.actions.single()
        assertEquals(s(R.string.action_sos), sos.title)
        assertEquals(GuardService.sosIntent(app).action, shadowOf(sos.actionIntent).savedIntent.action)

        // Disarming resets both Prefs and GuardState's phase to OFF.
        screen.tap(s(R.string.main_disarm))
        assertFalse(Prefs.armed(app))
        assertEquals(Phase.OFF, GuardState.phase.value)
        assertTrue(shows(R.string.phase_off_hint))

        // The lock removed while Home stays open: the arm is refused with a toast.
        TestPhone.secure(false)
        screen.tap(s(R.string.main_arm))
        assertEquals(s(R.string.main_need_lock), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.armed(app))
    }

    /** J4: mid-alarm, when unlocking doesn't stop it, the power button asks for the screen lock; confirming disarms. */
    @Test fun alarmTakesTheScreenLockToStop() {
        // With unlock no longer stopping the alarm, stopping it takes the device credential.
        Prefs.setAlarmUnlockStops(app, false)
        val activity = launch().get()
        screen.tap(s(R.string.main_arm))
        service = Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The keyguard is locked before the trigger, so the screen shows the confirm-to-stop hint.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // An airplane-mode-on broadcast is what sets off the siren in this test.
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        screen.idle()
        assertTrue(screen.texts().toString(), shows(R.string.phase_siren) && shows(R.string.home_confirm_to_stop))

        screen.tap(s(R.string.main_disarm))
        // The disarm tap starts the system's credential confirmation for a result and leaves the
        // guard armed.
        val confirm = shadowOf(activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.action)
        assertTrue("armed until confirmed", Prefs.armed(app))
        // Feeding RESULT_OK back for that request completes the disarm.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        screen.idle()
        assertFalse(Prefs.armed(app))
        assertEquals(Phase.OFF, GuardState.phase.value)
    }
}
