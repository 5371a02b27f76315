/*
 * Walks the Settings tab on a very tall screen. It covers test mode and its one-hour lapse, the
 * unlock-delay slider, the checklist's fixes, the help links, the sensor check, the detection log,
 * the language picker and the online section against a local backend server, plus Bangla screens.
 * openSettings opens MainActivity on the settings tab. slide sets the slider through Compose
 * semantics instead of a gesture. close stops any server a test started, clears the chosen
 * language and closes the phone.
 */
package com.fenvobex.pocketguard

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.fenvobex.pocketguard.TestPhone.app
import com.fenvobex.pocketguard.stubs.BackendServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * J16: the Settings tab's sections, on a screen tall enough to tap every one of them. The app's package is
 * instrumented so that its wall clock (test mode's hour) is Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntents::class], qualifiers = "w400dp-h6000dp", instrumentedPackages = ["com.fenvobex.pocketguard"])
class SettingsTest {
    private val screen = ComposeScreen()
    /**
     * Set only by the test that needs the backend; close stops it when present.
     */
    private var server: BackendServer? = null
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shows(id: Int, vararg args: Any) = screen.shows(s(id, *args))

    @Before fun start() = TestPhone.start()

    @After fun close() {
        server?.stop()
        Language.set(app, null)
        TestPhone.close()
    }

    /**
     * Opens on the settings tab through the tab extra and idles, so the first frame is ready to
     * read.
     */
    private fun openSettings() =
        TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "settings")).also { screen.idle() }

    /** Sets the slider on [activity]'s screen as a drag to [value] would. */
    private fun slide(activity: Activity, value: Float) {
        // Flattens the view tree depth first, each view followed by all its descendants.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Flattens the semantics tree the same way.
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)
        // Compose hosts its content in views that implement ViewRootForTest. Among their unmerged
        // semantics nodes, the first carrying SetProgress is the slider, and its action is called
        // with value. firstNotNullOf throws if no node has it.
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstNotNullOf { it.config.getOrNull(SemanticsActions.SetProgress) }.action!!(value)
        screen.idle()
    }

    /** Test mode and its lapse, the unlock delay, the checklist, guide, privacy policy and how-to-test. */
    @Test fun alarmSettingsChecklistAndHelp() {
        Prefs.setOnboarded(app, true)
        TestPhone.secure(true)
        val controller = openSettings()
        val activity = controller.get()
        // The how-to-test items are checked by their first and tenth entries.
        assertTrue(screen.texts().toString(), shows(R.string.test_title) && shows(R.string.test_1) && shows(R.string.test_10))
        assertFalse("online only with a backend", shows(R.string.online_live))
        assertTrue("the language picker from Android 13", shows(R.string.language_system))

        // Test mode: on from the toggle, shown on Home, off again an hour later.
        screen.tap(s(R.string.settings_test))
        assertTrue(Prefs.testMode(app))
        screen.tap(s(R.string.nav_home))
        assertTrue(shows(R.string.settings_test))
        screen.tap(s(R.string.settings_title))
        // Sixty-one minutes of looper time passes the one-hour lapse, which turns test mode off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertFalse(Prefs.testMode(app))
        screen.tap(s(R.string.nav_home))
        assertFalse(shows(R.string.settings_test))
        screen.tap(s(R.string.settings_title))

        // The unlock delay: 0 s warns, the top of the range is 15 s.
        slide(activity, 0f)
        assertEquals(0, Prefs.graceSeconds(app))
        assertTrue(shows(R.string.settings_grace_none) && shows(R.string.settings_grace_none_warning))
        // Asking for 20 stores 15, the top of the slider's range.
        slide(activity, 20f)
        assertEquals(15, Prefs.graceSeconds(app))
        assertTrue(shows(R.string.settings_grace, 15))

        // The checklist: only the open steps offer a fix (notifications, battery, full-screen, instant lock);
        // the fixes open their system pages.
        assertEquals(4, screen.texts().count { it == s(R.string.action_fix) })
        screen.tap(s(R.string.action_fix))
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Help: the guide reopens the walkthrough (back closes it), the privacy policy opens in the browser.
        screen.tap(s(R.string.main_guide))
        assertTrue(shows(R.string.onboarding_1_title))
        // Back closes the reopened guide, so the privacy link is tapped on Settings again.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.idle()
        screen.tap(s(R.string.settings_privacy))
        val page = shadowOf(app).nextStartedActivity
        // The action and the URL are compared as a pair, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW to PRIVACY_POLICY_URL, page.action to page.dataString)
    }

    /** The sensor check's live values, the detection log's copy and clear, the language, the online section. */
    @Test fun sensorCheckLogLanguageAndOnline() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A maximum range of 5 and the wake-up flag lead the check to report the sensor as waking.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also {
            shadowOf(it).setMaximumRange(5f); shadowOf(it).setWakeUpFlag(true)
        }
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        listOf(proximity, light, accel).forEach(sensors::addSensor)
        // A log entry added before launch, so the log section has a line to copy and clear.
        DetectionLog.add("covered (IN_POCKET)")
        Prefs.setOnboarded(app, true)
        openSettings()
        // Before any event, the check shows the no-reading text.
        assertTrue(screen.texts().toString(), shows(R.string.sensor_no_reading) && shows(R.string.sensor_wake_yes))

        // One event per sensor: proximity at 0, light at 12.6, and acceleration of 12 along z.
        for ((sensor, values) in listOf(proximity to floatArrayOf(0f), light to floatArrayOf(12.6f), accel to floatArrayOf(0f, 0f, 12f))) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        }
        screen.idle()
        assertTrue(screen.texts().toString(), screen.shows(s(R.string.sensor_covered) + "  (0.0)"))
        // 12.6 lux shows rounded to 13; the acceleration of 12 along z shows as 2.2 m/s².
        assertTrue(screen.shows("13 lux") && screen.shows("2.2 m/s²"))

        // The log: copied to the clipboard, then cleared.
        assertTrue(screen.shows("covered (IN_POCKET)"))
        screen.tap(s(R.string.log_copy))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text ends with two spaces and the entry, matching how the log lays out each
        // line.
        assertTrue(clip, clip.endsWith("  covered (IN_POCKET)"))
        assertEquals(s(R.string.log_copied), ShadowToast.getTextOfLatestToast())
        screen.tap(s(R.string.log_clear))
        assertTrue(shows(R.string.log_empty))

        // The language: a choice sets the app's own locale.
        screen.tap("বাংলা")
        assertEquals("bn", Language.current(app))

        // With the backend configured the online section shows: live location (on until switched off), and
        // deleting the account.
        server = BackendServer().start().pointApp()
        assertTrue(Backend.signIn(app))
        // Leaving the tab and coming back recomposes Settings with the online section.
        screen.tap(s(R.string.nav_home))
        screen.tap(s(R.string.settings_title))
        // Live location is on right after sign-in.
        assertTrue(Prefs.liveLocation(app))
        screen.tap(s(R.string.online_live))
        assertFalse(Prefs.liveLocation(app))
        screen.tap(s(R.string.online_delete))
        assertTrue(shows(R.string.online_delete_confirm))
        screen.tap(s(R.string.online_delete_action))
        // The delete completes asynchronously, so this polls up to 100 times, 20 ms apart (about 2
        // s), idling the screen before each new look.
        repeat(100) { if (!shows(R.string.online_deleted)) { Thread.sleep(20); screen.idle() } }
        assertTrue(shows(R.string.online_deleted))
        // The server records exactly one deleted user.
        assertEquals(1, server!!.deletedUsers.size)
    }

    /** J16's language: with Bangla chosen the screens are in Bangla, while an SOS text stays in English. */
    @Test @Config(qualifiers = "+bn") fun banglaScreensKeepEnglishSosTexts() {
        Prefs.setOnboarded(app, true)
        Language.set(app, "bn")
        openSettings()
        // Two Bangla texts from the settings screen are looked for.
        assertTrue(screen.texts().toString(), screen.shows("সেটিংস") && screen.shows("টেস্ট মোড"))
        // sms fills alert_text_no_location with the name and the time, and the result is the
        // English text even with bn chosen.
        assertEquals("EMERGENCY: Rahim needs help. Sent at 10:00 AM. The location could not be found. Please call now.",
            EmergencyContacts.sms(app, R.string.alert_text_no_location, "Rahim", "10:00 AM"))
    }
}
