/*
 * Drives the full-screen alarm activity from a real siren start. The rig arms the guard, locks the
 * keyguard and broadcasts airplane mode, and the activity is built from the intent the siren
 * itself started. The tests then check window flags, the flashing background, alert texts pushed
 * through GuardState, the switch to SOS and both stop paths. Choreographer is paused on
 * construction and reset in teardown, so frames never run on their own across tests.
 */
package com.fenvobex.pocketguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** J17: the alarm screen the siren opens, run from the siren's own start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class AlarmActivityTest {
    /**
     * JUnit makes a fresh instance for each test, so every test gets its own rig and the app it
     * wraps.
     */
    private val rig = GuardServiceRig()
    private val app = rig.app
    private val screen = ComposeScreen()

    /**
     * Every controller that sirenScreen builds is kept, so tearDown can destroy each one,
     * including the first screen of a test that opens two.
     */
    private val opened = mutableListOf<ActivityController<AlarmActivity>>()

    // The flashing never ends: unpaused, each frame's vsync would move the clock and idling would never end.
    init { ShadowChoreographer.reset(); ShadowChoreographer.setPaused(true) }

    /** Closes the screens and lets the last frame asked for come, so no vsync is left pending for the next test. */
    @After fun tearDown() {
        rig.tearDown()
        opened.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        ShadowChoreographer.reset()
    }

    /** Airplane mode while locked sounds the siren; the alarm screen it starts is opened. */
    private fun sirenScreen(): AlarmActivity {
        rig.arm()
        rig.keyguard.setKeyguardLocked(true)
        rig.broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED) { putExtra("state", true) }
        assertEquals(Phase.SIREN, rig.phase)
        // Popping the started intent here means later nextStartedActivity checks see only starts
        // made after the siren.
        val opener = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(AlarmActivity::class.java, opener).setup()
        opened += controller
        screen.idle()
        return controller.get()
    }

    private fun s(id: Int) = app.getString(id)

    /**
     * Draws the whole decor view and samples the pixel 5 px from the left edge at half height; two
     * samples 100 ms apart differ only if the background flashes.
     */
    private fun pixel(a: AlarmActivity): Int {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return bmp.getPixel(5, v.height / 2)
    }

    @Test fun overTheLockScreenUntilTheSirenEnds() {
        val a = sirenScreen()
        assertTrue(shadowOf(a).showWhenLocked)
        assertTrue(shadowOf(a).turnScreenOn)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(screen.texts().toString(), screen.shows(s(R.string.alarm_stolen)))
        assertFalse(screen.shows(s(R.string.alarm_open_app)))

        // Back is consumed: the screen must stay open while the siren is sounding.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)

        val before = pixel(a)
        screen.idle(100)
        assertNotEquals(before, pixel(a))

        // The screen renders whatever AlertUi is current: first a 5-second countdown with a cancel
        // button, then the sent state once sent is true.
        GuardState.alert.value = AlertUi("Ann", 5, sent = false, needsTap = false)
        screen.idle()
        assertTrue(screen.shows(app.getString(R.string.alert_countdown, "Ann", 5)))
        assertTrue(screen.shows(s(R.string.alert_cancel)))
        GuardState.alert.value = AlertUi("Ann", 0, sent = true, needsTap = false)
        screen.idle()
        assertTrue(screen.shows(app.getString(R.string.alert_sent, "Ann")))

        // Asking for help switches the trigger to SOS and replaces that button with the help text.
        screen.tap(s(R.string.alarm_need_help))
        assertEquals(Trigger.SOS, GuardState.alarmTrigger.value)
        assertTrue(screen.shows(s(R.string.alarm_help)))
        assertFalse(screen.shows(s(R.string.alarm_need_help)))

        // With the phone unlocked, cancelling SOS sets the phase back to waiting for the pocket
        // and finishes the screen.
        rig.keyguard.setKeyguardLocked(false)
        screen.tap(s(R.string.alarm_cancel_sos))
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        assertTrue(a.isFinishing)
    }

    /** The stop button asks for the unlock that ends the siren, or opens the app when unlocking doesn't stop it. */
    @Test fun stopButtonFollowsTheUnlockSetting() {
        val a = sirenScreen()
        // With the default setting, stop only waits for the unlock: the siren keeps going and no
        // activity starts until the user-present broadcast.
        screen.tap(s(R.string.alarm_owner_unlock))
        assertEquals(Phase.SIREN, rig.phase)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        rig.keyguard.setKeyguardLocked(false)
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        screen.idle()
        assertTrue(a.isFinishing)
        // The guard is disarmed and the rig's service destroyed before the second siren, so that
        // run starts from a new service.
        GuardService.disarm(app)
        rig.controller!!.destroy()

        // Once unlocking no longer stops the siren, the button offers to open the app and starts
        // OwnerAction, and an unlock leaves both the siren and the screen up.
        Prefs.setAlarmUnlockStops(app, false)
        val b = sirenScreen()
        assertTrue(screen.shows(s(R.string.alarm_open_app)))
        screen.tap(s(R.string.alarm_owner_unlock))
        assertEquals(Phase.SIREN, rig.phase)
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.endsWith(".OwnerAction"))
        rig.keyguard.setKeyguardLocked(false)
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        screen.idle()
        assertEquals(Phase.SIREN, rig.phase)
        assertFalse(b.isFinishing)
    }
}
