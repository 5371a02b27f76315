/*
 * Covers the trigger toggles on the Triggers tab, the notification that offers to arm when a
 * trusted listening device connects, and what boot broadcasts restore. Tests tap through the UI
 * with Fingers, then feed system broadcasts and read the results from Prefs, GuardState and the
 * shadow NotificationManager. Every test starts with a secure keyguard; the boot test turns it off
 * to get the couldn't-re-arm notice. Teardown disarms, destroys any service that runService built
 * and closes the phone, so the next test starts unarmed.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/** J11 trigger toggles, J13 auto-arm prompts, J14 boot. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class AutoArmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set by runService, so teardown and the boot test can destroy the service; null while no test
     * has built one.
     */
    private var service: ServiceController<GuardService>? = null
    private fun s(id: Int) = app.getString(id)
    /**
     * Advances 100 ms of main-looper time, long enough for broadcast receivers and posted work to
     * run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun send(intent: Intent) { app.sendBroadcast(intent); idle() }
    /**
     * Reads the body text of the notification posted under an id, or null when none is posted;
     * tests pass ARM_PROMPT or INFO.
     */
    private fun text(id: Int) = notes.getNotification(id)?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    /**
     * The tab extra opens MainActivity directly on the Triggers tab.
     */
    private fun triggersTab() = TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "triggers"))

    /** Runs the guard service that the last arm started. */
    private fun runService() {
        // Pops the service intent that the arm queued, then runs onStartCommand with flags 0 and
        // start id 1.
        service = Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * The name is the last two characters of the address, for example "01", which is the label
     * tapped in the trusted-device list. Bond state and the class value decide whether the device
     * counts as a paired listening device.
     */
    private fun device(address: String, cls: Int, bonded: Boolean): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(address.takeLast(2))
            shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            // BluetoothClass has no public int constructor, so reflection builds one from the raw
            // class value.
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, cls)))
        }

    /**
     * Each connect also idles, so receivers have reacted before the next assertion.
     */
    private fun connect(d: BluetoothDevice) =
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d))

    @Before fun secureLock() = keyguard.setIsDeviceSecure(true)

    @After fun reset() {
        GuardService.disarm(app, loud = false)
        service?.destroy()
        idle()
        TestPhone.close()
    }

    /** J11: table guard, airplane and charger off and earbuds on, each read back by the running guard. */
    @Test fun toggledTriggersReachTheGuard() {
        val rig = GuardServiceRig()
        // The reading puts all of gravity (9.81) on the z axis, as for a phone lying face up.
        fun lieFlat() = rig.lie(3000, 0f, 0f, 9.81f)
        Prefs.setOnboarded(app, true)
        val screen = ComposeScreen()
        val fingers = Fingers(screen)
        triggersTab()
        // Tapping the four toggles in turn leaves the earbuds one waiting on its Bluetooth
        // disclosure, which is dismissed after the loop.
        for (t in listOf(R.string.triggers_table, R.string.triggers_airplane, R.string.triggers_charger, R.string.triggers_earbuds)) {
            fingers.tap(s(t))
        }
        fingers.tap("Not now") // the earbuds' Bluetooth disclosure

        assertTrue(GuardService.arm(app))
        runService()
        // Locked with the screen off, the airplane and charger events and lying flat all leave the
        // phase at waiting, because those triggers are now off.
        keyguard.setKeyguardLocked(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        send(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        send(Intent(Intent.ACTION_POWER_DISCONNECTED))
        lieFlat()
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        // State 0 is an unplug, and earbuds is the only trigger left on, so it alone moves the
        // guard to WARNING.
        send(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        assertEquals(Phase.WARNING, GuardState.phase.value)
        assertEquals(Trigger.EARBUDS_DISCONNECTED, GuardState.alarmTrigger.value)

        // The unlock clears the warning; turning table guard back on lets the same flat reading
        // reach ON_TABLE, which shows the running guard reads the toggle live.
        send(Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        fingers.tap(s(R.string.triggers_table))
        lieFlat()
        assertEquals(Phase.ON_TABLE, GuardState.phase.value)
    }

    /** J11: each toggle asks for its permission behind its disclosure; the trusted devices picked are what counts. */
    @Test fun togglesAskBehindDisclosuresAndPickTrustedDevices() {
        Prefs.setOnboarded(app, true)
        val screen = ComposeScreen()
        val fingers = Fingers(screen)
        val controller = triggersTab()
        val activity = shadowOf(controller.get())
        // Taps a toggle, expects its disclosure, accepts with OK, and checks that a new request
        // object was made for exactly the given permissions, compared as sets.
        fun asks(toggle: Int, disclosure: Int, vararg permissions: String) {
            val before = activity.lastRequestedPermission
            fingers.tap(s(toggle))
            assertTrue(s(disclosure), screen.shows(s(disclosure)))
            fingers.tap("OK")
            assertNotSame(before, activity.lastRequestedPermission)
            assertEquals(permissions.toSet(), activity.lastRequestedPermission.requestedPermissions.toSet())
        }
        asks(R.string.triggers_earbuds, R.string.disclose_bluetooth, Manifest.permission.BLUETOOTH_CONNECT)
        asks(R.string.triggers_auto_earbuds, R.string.disclose_bluetooth, Manifest.permission.BLUETOOTH_CONNECT)
        asks(R.string.triggers_auto_transit, R.string.disclose_activity, Manifest.permission.ACTIVITY_RECOGNITION)
        // Photos and SOS are tapped once before asks, so their disclosure is expected on the
        // second tap.
        fingers.tap(s(R.string.emergency_photos))
        asks(R.string.emergency_photos, R.string.disclose_camera, Manifest.permission.CAMERA)
        fingers.tap(s(R.string.triggers_sos))
        asks(R.string.triggers_sos, R.string.disclose_sos_record, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // All three prefs are on even though no permission has been granted yet.
        assertTrue(Prefs.earbudsAlarm(app) && Prefs.autoArmEarbuds(app) && Prefs.autoArmTransit(app))

        // With Bluetooth allowed, the paired listening devices are offered; only the ticked one then counts.
        val buds = device("00:11:22:33:44:01", HEADSET, bonded = true)
        val watch = device("00:11:22:33:44:02", WATCH, bonded = true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(buds, watch))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Pause and resume after the grant come before the bonded devices are expected on screen.
        controller.pause().resume()
        screen.idle()
        fingers.tap("01")
        assertEquals(setOf(buds.address), Prefs.trustedDevices(app))
        // The watch is bonded but was not ticked, so it posts no prompt; the ticked headset does.
        connect(watch)
        assertNull(text(ARM_PROMPT))
        connect(buds)
        assertEquals(s(R.string.notify_arm_earbuds), text(ARM_PROMPT))
    }

    /** J13: a paired listening device connecting offers to arm, tapping the offer arms; nothing otherwise. */
    @Test fun earbudsConnectingOfferToArm() {
        val buds = device("00:11:22:33:44:01", HEADSET, bonded = true)
        connect(buds)
        // The headset is bonded, but auto-arm is still off here.
        assertNull("auto-arm on earbuds is off", text(ARM_PROMPT))
        Prefs.setAutoArmEarbuds(app, true)
        // Even with auto-arm on, an unbonded headset and a bonded phone post nothing.
        connect(device("00:11:22:33:44:03", HEADSET, bonded = false))
        connect(device("00:11:22:33:44:04", PHONE, bonded = true))
        assertNull(text(ARM_PROMPT))
        connect(buds)
        assertEquals(s(R.string.notify_arm_earbuds), text(ARM_PROMPT))

        // The offer's content intent starts MainActivity, and building that activity from the
        // started intent is what completes the arm.
        notes.getNotification(ARM_PROMPT).contentIntent.send()
        idle()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).create()
        assertTrue(Prefs.armed(app))
        runService()
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        // Clearing every notification first means a prompt here could only be new, so its absence
        // shows that an armed guard offers nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        connect(buds)
        assertNull("already armed", text(ARM_PROMPT))
    }

    /** J14: boot re-arms (or says it couldn't), re-applies the schedule and re-enables transit recognition. */
    @Test fun bootRearmsAndReapplies() {
        // FLAG_NO_CREATE returns null instead of making a new PendingIntent, so a non-null result
        // means transit recognition has been registered.
        fun transitOn() = PendingIntent.getBroadcast(app, 0, Intent(app, TransitReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) != null
        Prefs.setArmed(app, true)
        Prefs.setAutoArmTransit(app, true)
        // With an insecure device, a locked boot posts the info notice instead of re-arming, and
        // does not register transit.
        keyguard.setIsDeviceSecure(false)
        send(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(s(R.string.notify_rearm), text(INFO))
        assertFalse("transit waits for the unlock", transitOn())

        keyguard.setIsDeviceSecure(true)
        // A full boot on a secure device re-arms, starts the service and registers transit.
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        runService()
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        assertTrue(transitOn())

        // A schedule window running now arms an unarmed guard after a boot.
        GuardService.disarm(app, loud = false)
        service?.destroy()
        service = null
        // Spans from one hour before to one hour after the current minute on every weekday; at
        // 14:37 the window is 13:37 to 15:37.
        val now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
        Prefs.setScheduleJson(app, ArmSchedule.toJson(listOf(
            ArmSchedule.Window(java.time.DayOfWeek.entries.toSet(), now.minusHours(1), now.plusHours(1)))))
        Prefs.setScheduleOn(app, true)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Prefs.armed(app) && Prefs.scheduleArmed(app))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        // What a LOCKED_BOOT_COMPLETED re-arm starts runs before the first unlock.
        val pm = app.packageManager
        // Each of these has to be direct-boot aware to run before the first unlock.
        assertTrue(pm.getServiceInfo(ComponentName(app, GuardService::class.java), 0).directBootAware)
        assertTrue(pm.getActivityInfo(ComponentName(app, AlarmActivity::class.java), 0).directBootAware)
        assertTrue(pm.getReceiverInfo(ComponentName(app, ScheduleActionReceiver::class.java), 0).directBootAware)
    }

    private companion object {
        /**
         * Notification ids that the text helper reads.
         */
        const val ARM_PROMPT = 9
        const val INFO = 3
        const val HEADSET = 0x240404 // audio/video, wearable headset
        const val WATCH = 0x000704 // wearable, wrist watch
        const val PHONE = 0x5a020c // phone, smartphone
    }
}
