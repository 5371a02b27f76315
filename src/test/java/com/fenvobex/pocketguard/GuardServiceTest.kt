/*
 * Runs the guard service end to end under Robolectric. GuardServiceRig builds and starts the
 * service, feeds proximity, light and accelerometer events and system broadcasts, and moves the
 * main looper's fake clock. GuardServiceTest walks the service through arming, pocket and table
 * detection, the other triggers, the siren and restarts. Every rig step ends by idling the main
 * looper, so the service's delayed posts run in fake time and a phase read right after a call
 * already shows their effect. Phase, trigger and arm time are read from the shared GuardState,
 * settings from Prefs and incidents from History. tearDown disarms and resets GuardState, so the
 * next test starts from OFF.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Runs GuardService as the system would, with its sensors and broadcasts driven through Robolectric's shadows. */
class GuardServiceRig {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Sensors are added to this manager's shadow, and events go to whatever listeners the service
     * registered on it.
     */
    private val sensors = app.getSystemService(SensorManager::class.java)
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * These are created when the rig is built, which is before start creates the service, so the
     * service finds them when it looks them up.
     */
    private val prox = sensor(Sensor.TYPE_PROXIMITY)
    private val light = sensor(Sensor.TYPE_LIGHT)
    private val accel = sensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Set by start and replaced on each start; it stays null in tests that never start a service,
     * which tearDown allows for.
     */
    var controller: ServiceController<GuardService>? = null

    /**
     * addSensor on the SensorManager shadow makes getDefaultSensor return this sensor for its
     * type.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

    /**
     * These getters read live values each time, so a read after an idle shows everything that ran
     * during it.
     */
    val phase get() = GuardState.phase.value
    val alarmVolume get() = audio.getStreamVolume(AudioManager.STREAM_ALARM)
    val maxAlarmVolume get() = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)

    /** Arms through the companion (secure lock set) and runs the service it started. */
    fun arm(): GuardService {
        // Without a secure lock the companion refuses to arm (see armIsRefusedWithoutASecureLock),
        // so the lock is made secure first.
        keyguard.setIsDeviceSecure(true)
        assertTrue(GuardService.arm(app))
        // The companion only asks for the service to be started; the rig takes the intent it sent
        // and runs the service itself.
        return start(shadowOf(app).nextStartedService)
    }

    fun start(intent: Intent?): GuardService {
        // create() runs onCreate only, so onStartCommand is called by hand with start id 1. The
        // intent is null when a test acts out a restart by the system.
        controller = Robolectric.buildService(GuardService::class.java, intent).create()
        controller!!.get().onStartCommand(intent, 0, 1)
        // idle(0) runs whatever the start posted for now, without moving the clock.
        idle(0)
        return controller!!.get()
    }

    /**
     * Moves the main looper's fake clock forward by ms and runs every post that falls due;
     * SystemClock moves with it.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Timestamps come from SystemClock.elapsedRealtimeNanos, which follows the fake clock, so the
     * times on the samples agree with the service's own timing.
     */
    private fun send(s: Sensor, vararg v: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(s).setValues(v)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s,
    )

    /**
     * A reading of 0 stands for a covered sensor and 10 for an uncovered one.
     */
    fun cover(on: Boolean) = send(prox, if (on) 0f else 10f)
    fun lux(v: Float) = send(light, v)

    /** Accelerometer samples every 20 ms for [ms], lying at (x, y, z). */
    fun lie(ms: Long, x: Float, y: Float, z: Float) = repeat((ms / 20).toInt()) { send(accel, x, y, z); idle(20) }

    /**
     * Sent to the receivers the service registered; idle(0) then lets the delivery, and anything
     * it posts, run before the caller checks the result.
     */
    fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).apply(extras))
        idle(0)
    }

    /** Locked, covered for the pocket confirm. */
    fun pocket() {
        // The lock is set first because a covered phone is not taken as pocketed while it is
        // unlocked.
        keyguard.setKeyguardLocked(true)
        cover(true)
        // After POCKET_CONFIRM_MS covered, the phase must be IN_POCKET, or every test that uses
        // this fails here.
        idle(GuardEngine.POCKET_CONFIRM_MS)
        assertEquals(Phase.IN_POCKET, phase)
    }

    /**
     * single() throws unless exactly one incident is stored, so each call also checks that count.
     */
    fun incident() = History.load(app).single()

    /**
     * Disarms before destroying the service, then resets the GuardState values a test may have
     * changed; these outlive the test.
     */
    fun tearDown() {
        GuardService.disarm(app)
        controller?.destroy()
        GuardState.unlockStopsAlarm.value = true
        GuardState.alert.value = null
    }
}

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    /**
     * Each test gets a fresh rig, whose sensors are added to the application Robolectric creates
     * for that test.
     */
    private val rig = GuardServiceRig()
    private val app = rig.app

    @After fun tearDown() = rig.tearDown()

    @Test fun armIsRefusedWithoutASecureLock() {
        rig.keyguard.setIsDeviceSecure(false)
        assertFalse(GuardService.arm(app))
        // A refused arm starts no service and leaves the armed flag false.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Prefs.armed(app))
    }

    @Test fun armThenDisarm() {
        rig.arm()
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        assertTrue(Prefs.armed(app))
        assertNotNull(GuardState.armedAt.value)
        // lastForegroundNotification is the notification the service gave to startForeground.
        val status = shadowOf(rig.controller!!.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.phase_waiting), shadowOf(status).contentTitle)
        assertEquals(app.getString(R.string.phase_waiting_hint), shadowOf(status).contentText)
        val sos = status.actions.single()
        assertEquals(app.getString(R.string.action_sos), sos.title)
        // The SOS action's PendingIntent must carry the same action as GuardService.sosIntent.
        assertEquals(GuardService.sosIntent(app).action, shadowOf(sos.actionIntent).savedIntent.action)

        GuardService.disarm(app)
        assertEquals(Phase.OFF, rig.phase)
        assertFalse(Prefs.armed(app))
        assertNull(GuardState.armedAt.value)
        // Disarming stops the service as well as setting the phase to OFF.
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** J5: out of the pocket while locked -> warning -> siren, alarm screen, photos, an incident; unlocking ends it. */
    @Test fun pocketRemovalSoundsTheSirenUntilUnlocked() {
        // With camera permission the siren can take photos and the test can check the torch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val torch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(torch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Camera "0" reports a flash, so the service has a torch to strobe.
        val camera = shadowOf(app.getSystemService(CameraManager::class.java)).apply { addCamera("0", torch) }
        // Never switched reads as null in the shadow.
        fun torchOn() = runCatching { camera.getTorchMode("0") }.getOrDefault(false)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Taken before arming, so the end of the test can check that the alarm stream goes back to
        // this volume.
        val volume = rig.alarmVolume
        rig.arm()
        rig.pocket()
        rig.cover(false)
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS)
        assertEquals(Phase.WARNING, rig.phase)
        // The warning vibration pattern: 300 ms on after no delay, then 150 ms off.
        assertEquals(listOf(0L, 300L, 150L), vibrator.pattern.toList())
        // The grace period is stored in seconds, so it is scaled to milliseconds for idle.
        rig.idle(Prefs.graceSeconds(app) * 1000L)
        assertEquals(Phase.SIREN, rig.phase)
        assertEquals(Trigger.POCKET_REMOVAL, GuardState.alarmTrigger.value)
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The siren's vibration pattern is longer than the warning's: 600 ms on, 200 ms off.
        assertEquals(listOf(0L, 600L, 200L), vibrator.pattern.toList())
        assertEquals(rig.maxAlarmVolume, rig.alarmVolume)
        // The torch is off when the siren starts. After 3000 ms it is strobing, so two reads 250
        // ms apart give different states.
        assertFalse(torchOn())
        rig.idle(3000)
        val strobe = torchOn()
        rig.idle(250)
        assertNotEquals(strobe, torchOn())
        val incident = rig.incident()
        assertEquals(Trigger.POCKET_REMOVAL, incident.trigger)
        assertTrue(incident.escalated)
        // By now the siren has taken two photos, and each one is a non-empty file in the photos
        // folder.
        assertEquals(2, incident.photos.size)
        incident.photos.forEach { assertTrue(File(History.photosDir(app), it).length() > 0) }

        // An unlock is the keyguard going unlocked followed by ACTION_USER_PRESENT. Together they
        // return the phase to WAITING_FOR_POCKET and close the incident as stopped by the owner.
        rig.keyguard.setKeyguardLocked(false)
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        assertTrue(rig.incident().ownerStopped)
        assertNotNull(rig.incident().endedAt)
        assertFalse(Prefs.alarmActive(app))
        assertFalse(torchOn())
        assertFalse(vibrator.isVibrating)
        // After 500 ms more of fake time the alarm volume equals the value it had before arming.
        rig.idle(500)
        assertEquals(volume, rig.alarmVolume)
    }

    /** A photo burst that outlives its session leaves the next session's burst for an SOS to stop. */
    @Test fun anSosStopsTheNewestBurst() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Counts calls of the callback given to IncidentRecorder; the test expects one call for
        // each burst that is stopped.
        var freed = 0
        val recorder = IncidentRecorder(app, rig.arm()) { freed++ }
        recorder.escalate(Trigger.AIRPLANE_MODE)
        rig.idle(1000)
        // The session ends 1000 ms into its burst, while that burst is still running.
        recorder.end(IncidentRecorder.Outcome.OWNER_STOPPED)
        recorder.escalate(Trigger.AIRPLANE_MODE)
        rig.idle(1500)
        // By now the first burst has stopped and fired the callback once.
        assertEquals(1, freed)
        // An SOS escalation stops the newest burst at once, so the count reaches 2 without any
        // idling.
        recorder.escalate(Trigger.SOS)
        assertEquals(2, freed)
        recorder.end(IncidentRecorder.Outcome.OWNER_STOPPED)
    }

    /** With "unlocking stops the alarm" off an unlock leaves the siren on; no grace sirens at once; test mode keeps it quiet. */
    @Test fun unlockDoesNotStopTheSirenWhenTheSettingSaysSo() {
        Prefs.setAlarmUnlockStops(app, false)
        Prefs.setGraceSeconds(app, 0)
        Prefs.setTestMode(app, true)
        rig.arm()
        rig.pocket()
        rig.cover(false)
        // With a grace of 0, the siren starts after FAST_REMOVAL_CONFIRM_MS instead of going
        // through REMOVAL_CONFIRM_MS and a warning.
        rig.idle(GuardEngine.FAST_REMOVAL_CONFIRM_MS)
        assertEquals(Phase.SIREN, rig.phase)
        // Test mode uses 30% of the maximum volume, rounded, and never less than 1. A maximum of 7
        // gives 2.1, rounded to 2; a maximum of 1 gives 0.3, rounded to 0 and raised to 1.
        assertEquals((rig.maxAlarmVolume * 0.3f).roundToInt().coerceAtLeast(1), rig.alarmVolume)
        rig.keyguard.setKeyguardLocked(false)
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        // With the setting off, the unlock leaves the siren on and the alarm-active flag true.
        assertEquals(Phase.SIREN, rig.phase)
        assertTrue(Prefs.alarmActive(app))
        // Only the disarm ends the siren, and the incident is still closed as stopped by the
        // owner.
        GuardService.disarm(app)
        assertEquals(Phase.OFF, rig.phase)
        assertTrue(rig.incident().ownerStopped)
    }

    /** J5: a quick re-cover after the warning is a flicker: back to In pocket, no siren, the incident marked. */
    @Test fun quickReCoverReturnsToInPocket() {
        rig.arm()
        rig.pocket()
        rig.cover(false)
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS)
        assertEquals(Phase.WARNING, rig.phase)
        // At 300 ms into the warning, well inside the grace period, the re-cover counts as a
        // flicker.
        rig.idle(300)
        rig.cover(true)
        assertEquals(Phase.IN_POCKET, rig.phase)
        // The whole grace period then passes with no siren.
        rig.idle(Prefs.graceSeconds(app) * 1000L)
        assertEquals(Phase.IN_POCKET, rig.phase)
        assertTrue(rig.incident().flicker)
        assertFalse(rig.incident().escalated)
    }

    /**
     * Out and back in within the removal confirm, turned: judged 2 s later, a warning only with a peek cue (display on);
     * a jolted removal turned in the hand isn't a flicker.
     */
    @Test fun outAndInIsJudgedAfterTheReCover() {
        rig.arm()
        // The phone lies on its side (gravity along y) before and after being covered, so the
        // later turn to flat is a change of pose.
        rig.lie(3000, 0f, G, 0f)
        rig.keyguard.setKeyguardLocked(true)
        rig.cover(true)
        rig.lie(3000, 0f, G, 0f)
        assertEquals(Phase.IN_POCKET, rig.phase)
        // Out for 500 ms, turned flat, then covered again. With no peek cue this stays IN_POCKET
        // through the 5 s that follow.
        rig.cover(false)
        rig.lie(500, 0f, 0f, G)
        rig.cover(true)
        rig.lie(5000, 0f, 0f, G)
        assertEquals(Phase.IN_POCKET, rig.phase)

        // The screen turning on is the peek cue. The same out and in, back to the y pose, is
        // judged OUT_AND_IN_DECIDE_MS after the re-cover and gives a warning.
        rig.broadcast(Intent.ACTION_SCREEN_ON)
        rig.cover(false)
        rig.lie(500, 0f, G, 0f)
        rig.cover(true)
        rig.lie(GuardEngine.OUT_AND_IN_DECIDE_MS + 100, 0f, G, 0f)
        assertEquals(Phase.WARNING, rig.phase)
        assertEquals(Trigger.POCKET_REMOVAL, GuardState.alarmTrigger.value)

        // A jolted removal turned in the hand is no flicker when put back at once.
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        // The unlock ends the warning; the phone is still covered and the keyguard still locked,
        // so the pocket is confirmed again.
        rig.lie(GuardEngine.POCKET_CONFIRM_MS + 100, 0f, G, 0f)
        assertEquals(Phase.IN_POCKET, rig.phase)
        rig.cover(false)
        // A 40 ms jolt of G + 5 along y, then flat: the jolted removal turned in the hand.
        rig.lie(40, 0f, G + 5f, 0f)
        rig.lie(GuardEngine.REMOVAL_CONFIRM_MS, 0f, 0f, G)
        assertEquals(Phase.WARNING, rig.phase)
        rig.cover(true)
        // Being covered again at once does not end this warning.
        assertEquals(Phase.WARNING, rig.phase)
    }

    /**
     * The pocket's rules: no pocket while unlocked (retried until locked), a brush is no removal, a re-cover after a
     * light jump or too late is no flicker, an unlock re-protects a covered phone, an uncover in a call is the owner's.
     */
    @Test fun pocketRules() {
        rig.arm()
        // Covered while unlocked: POCKET_CONFIRM_MS passes and the phase stays WAITING_FOR_POCKET.
        rig.cover(true)
        rig.idle(GuardEngine.POCKET_CONFIRM_MS)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        rig.keyguard.setKeyguardLocked(true)
        // Once the keyguard is locked, the retry confirms the pocket within CALL_RETRY_MS.
        rig.idle(GuardEngine.CALL_RETRY_MS)
        assertEquals(Phase.IN_POCKET, rig.phase)

        rig.cover(false)
        // Uncovered for 100 ms less than REMOVAL_CONFIRM_MS, then covered again: a brush, so no
        // warning.
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS - 100)
        rig.cover(true)
        rig.idle(1000)
        assertEquals(Phase.IN_POCKET, rig.phase)

        // The light jumps from 2 to 200 lux while the phone is uncovered, so the re-cover that
        // follows is no flicker and the warning stays.
        rig.lux(2f)
        rig.cover(false)
        rig.lux(200f)
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS)
        assertEquals(Phase.WARNING, rig.phase)
        rig.cover(true)
        assertEquals(Phase.WARNING, rig.phase)
        // The unlock goes back to WAITING_FOR_POCKET; the phone is still locked and covered, so
        // after POCKET_CONFIRM_MS it is IN_POCKET again.
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        rig.idle(GuardEngine.POCKET_CONFIRM_MS)
        assertEquals(Phase.IN_POCKET, rig.phase)

        rig.cover(false)
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS)
        // The re-cover comes FLICKER_RECOVERY_MS + 100 after the confirmed removal, too late to
        // count as a flicker.
        rig.idle(GuardEngine.FLICKER_RECOVERY_MS + 100)
        rig.cover(true)
        assertEquals(Phase.WARNING, rig.phase)
        rig.broadcast(Intent.ACTION_USER_PRESENT)
        rig.idle(GuardEngine.POCKET_CONFIRM_MS)
        assertEquals(Phase.IN_POCKET, rig.phase)

        // During an off-hook call an uncover is taken as the owner's own, so no warning follows.
        rig.broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
        }
        rig.cover(false)
        rig.idle(GuardEngine.REMOVAL_CONFIRM_MS)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        // Only the two warnings above were recorded as incidents; the brush and the uncover during
        // the call left none.
        assertEquals(2, History.load(app).size)
    }

    /** Screen off: a covered phone is confirmed at once, and whether the phone locked at once is checked. */
    @Test fun screenOffConfirmsThePocketAndChecksTheLock() {
        rig.arm()
        rig.cover(true)
        // Covered while unlocked, so the phase stays WAITING_FOR_POCKET until the screen-off
        // below.
        rig.idle(GuardEngine.POCKET_CONFIRM_MS)
        rig.keyguard.setKeyguardLocked(true)
        // Screen off while locked and covered confirms the pocket at once, with no second
        // POCKET_CONFIRM_MS wait.
        rig.broadcast(Intent.ACTION_SCREEN_OFF)
        assertEquals(Phase.IN_POCKET, rig.phase)
        // A second later the lock check runs. isDeviceLocked is still false in the shadow, so the
        // check is FAILED and notification 4 is posted.
        rig.idle(1000)
        assertEquals(Prefs.LockCheck.FAILED, Prefs.lockCheck(app))
        assertNotNull(rig.notifications.getNotification(4))
        // When the device reports locked, the next screen-off's check passes and notification 4 is
        // removed.
        rig.keyguard.setIsDeviceLocked(true)
        rig.broadcast(Intent.ACTION_SCREEN_OFF)
        rig.idle(1000)
        assertEquals(Prefs.LockCheck.PASSED, Prefs.lockCheck(app))
        assertNull(rig.notifications.getNotification(4))
    }

    /** J6: flat and still while locked with the screen off -> On table; tilt or lift -> warning -> siren; put back -> On table. */
    @Test fun tableGuard() {
        rig.arm()
        rig.keyguard.setKeyguardLocked(true)
        // The screen is off because the power shadow reports the device as not interactive.
        rig.power.setIsInteractive(false)
        // Lying face up and still (gravity along z) for 1500 ms gives ON_TABLE.
        rig.lie(1500, 0f, 0f, G)
        assertEquals(Phase.ON_TABLE, rig.phase)
        rig.lie(800, 0f, 0f, G)
        // A tilt of 0.35 rad (about 20 degrees) keeps the size of the reading at G but moves part
        // of it onto x.
        rig.lie(600, G * sin(0.35f), 0f, G * cos(0.35f))
        assertEquals(Phase.WARNING, rig.phase)
        assertEquals(Trigger.TABLE_MOVED, GuardState.alarmTrigger.value)
        // Lying flat again brings the phase back to ON_TABLE.
        rig.lie(3000, 0f, 0f, G)
        assertEquals(Phase.ON_TABLE, rig.phase)

        rig.lie(800, 0f, 0f, G)
        // A 200 ms push of G + 3 along z, a lift, warns.
        rig.lie(200, 0f, 0f, G + 3f)
        assertEquals(Phase.WARNING, rig.phase)
        rig.idle(Prefs.graceSeconds(app) * 1000L)
        assertEquals(Phase.SIREN, rig.phase)
        rig.lie(3000, 0f, 0f, G)
        assertEquals(Phase.ON_TABLE, rig.phase)
        // Two incidents: the tilt that was put back, and the lift that went on to the siren.
        assertEquals(2, History.load(app).size)
    }

    /** The table's rules: a slide and a fall warn; an answered call stands a table alarm down, and no table while in it. */
    @Test fun tableRules() {
        rig.arm()
        rig.keyguard.setKeyguardLocked(true)
        rig.power.setIsInteractive(false)
        rig.lie(2300, 0f, 0f, G)
        assertEquals(Phase.ON_TABLE, rig.phase)
        // About 300 ms at +1.5 along x, then about 280 ms at -1.5 along x, acts out a slide; the
        // warning is still on after the phone lies still again.
        rig.lie(300, 1.5f, 0f, G)
        rig.lie(280, -1.5f, 0f, G)
        rig.lie(1500, 0f, 0f, G)
        assertEquals(Phase.WARNING, rig.phase)

        fun call(state: String) = rig.broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            putExtra(TelephonyManager.EXTRA_STATE, state)
        }
        // Ringing and then off-hook: the answered call stands the table alarm down to
        // WAITING_FOR_POCKET.
        call(TelephonyManager.EXTRA_STATE_RINGING)
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        // While the call lasts, lying still does not give ON_TABLE.
        rig.lie(1500, 0f, 0f, G)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        call(TelephonyManager.EXTRA_STATE_IDLE)
        rig.lie(800, 0f, 0f, G)
        assertEquals(Phase.ON_TABLE, rig.phase)
        rig.lie(800, 0f, 0f, G)
        // A z reading of 0.5, far below G, acts out a fall and warns.
        rig.lie(200, 0f, 0f, 0.5f)
        assertEquals(Phase.WARNING, rig.phase)
    }

    /**
     * Face down and covered: In pocket, then On table once it has lain still for the surface test; an uncover without a
     * lift is a glitch; motion samples stopping while covered fall back to In pocket.
     */
    @Test fun faceDownCoveredOnATable() {
        rig.arm()
        rig.keyguard.setKeyguardLocked(true)
        // Face down (gravity along -z) before and after being covered.
        rig.lie(1500, 0f, 0f, -G)
        rig.cover(true)
        rig.lie(GuardEngine.POCKET_CONFIRM_MS + 100, 0f, 0f, -G)
        assertEquals(Phase.IN_POCKET, rig.phase)
        // Still face down and covered for TABLE_REST_MS longer, the phone passes the surface test
        // and moves from IN_POCKET to ON_TABLE.
        rig.lie(TableMonitor.TABLE_REST_MS + 500, 0f, 0f, -G)
        assertEquals(Phase.ON_TABLE, rig.phase)
        // The uncover comes with no lift, so it is taken as a glitch and the phase stays ON_TABLE.
        rig.cover(false)
        rig.lie(1500, 0f, 0f, -G)
        rig.cover(true)
        assertEquals(Phase.ON_TABLE, rig.phase)
        // No samples arrive during this idle. Once motion is stale, within TABLE_WATCH_MS more the
        // covered phone falls back to IN_POCKET.
        rig.idle(GuardEngine.TABLE_MOTION_STALE_MS + GuardEngine.TABLE_WATCH_MS)
        assertEquals(Phase.IN_POCKET, rig.phase)
    }

    /** J7: airplane mode -> siren, charger unplugged -> warning, earbuds -> warning or a notice (only when locked / on). */
    @Test fun otherTriggers() {
        rig.arm()
        fun airplane() = rig.broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED) { putExtra("state", true) }
        fun unlock() = rig.broadcast(Intent.ACTION_USER_PRESENT)
        fun earbudsOut() = rig.broadcast(AudioManager.ACTION_HEADSET_PLUG) { putExtra("state", 0) }
        airplane()
        // Airplane mode while unlocked is ignored.
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        rig.keyguard.setKeyguardLocked(true)
        // While locked, airplane mode goes straight to the siren with no warning first.
        airplane()
        assertEquals(Phase.SIREN, rig.phase)
        assertEquals(Trigger.AIRPLANE_MODE, GuardState.alarmTrigger.value)
        unlock()
        // After the unlock the keyguard is still set locked, so unplugging the charger warns.
        rig.broadcast(Intent.ACTION_POWER_DISCONNECTED)
        assertEquals(Phase.WARNING, rig.phase)
        assertEquals(Trigger.CHARGER_UNPLUGGED, GuardState.alarmTrigger.value)
        unlock()
        earbudsOut()
        // Earbuds coming out are ignored until the earbuds alarm is turned on in Prefs.
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        Prefs.setEarbudsAlarm(app, true)
        earbudsOut()
        assertEquals(Phase.WARNING, rig.phase)
        assertEquals(Trigger.EARBUDS_DISCONNECTED, GuardState.alarmTrigger.value)
        unlock()
        rig.pocket()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // A Bluetooth audio disconnect while in the pocket only gives a notice: two 80 ms pulses
        // 120 ms apart, with no change of phase.
        rig.broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
            putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        }
        assertEquals(Phase.IN_POCKET, rig.phase)
        assertEquals(listOf(0L, 80L, 120L, 80L), vibrator.pattern.toList())
    }

    /** J7: a guard armed, alarming or in SOS when the process died comes back armed, or with the siren or SOS, and a notice. */
    @Test fun restartResumesTheGuard() {
        rig.keyguard.setIsDeviceSecure(true)
        // The armed flag with a null start intent acts out the system restarting the service after
        // the process died.
        Prefs.setArmed(app, true)
        rig.start(null)
        assertEquals(Phase.WAITING_FOR_POCKET, rig.phase)
        assertNotNull(GuardState.armedAt.value)
        // The resumed guard posts notification 6 as its notice.
        assertNotNull(rig.notifications.getNotification(6))
        rig.controller!!.destroy()

        Prefs.setArmed(app, true)
        // With the alarm-active flag also set, the restart resumes the siren, with the RESTARTED
        // trigger and the alarm screen.
        Prefs.setAlarmActive(app, true)
        rig.start(null)
        assertEquals(Phase.SIREN, rig.phase)
        assertEquals(Trigger.RESTARTED, GuardState.alarmTrigger.value)
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        rig.controller!!.destroy()

        Prefs.setArmed(app, true)
        // With the SOS flag set, the resumed siren has the SOS trigger.
        Prefs.setAlarmSos(app, true)
        rig.start(null)
        assertEquals(Phase.SIREN, rig.phase)
        assertEquals(Trigger.SOS, GuardState.alarmTrigger.value)
        GuardService.disarm(app)
        // Disarming removes the restart notice.
        assertNull(rig.notifications.getNotification(6))
    }

    /**
     * Standard gravity in m/s², the size of an accelerometer reading at rest.
     */
    private companion object { const val G = 9.81f }
}
