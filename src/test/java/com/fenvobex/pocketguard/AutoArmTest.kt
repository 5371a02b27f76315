package com.fenvobex.pocketguard

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSensor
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
    private var service: ServiceController<GuardService>? = null
    private fun s(id: Int) = app.getString(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun send(intent: Intent) { app.sendBroadcast(intent); idle() }
    private fun text(id: Int) = notes.getNotification(id)?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    private fun triggersTab() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "triggers")).setup()

    /** Runs the guard service that the last arm started. */
    private fun runService() {
        service = Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun device(address: String, cls: Int, bonded: Boolean): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(address.takeLast(2))
            shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, cls)))
        }

    private fun connect(d: BluetoothDevice) =
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d))

    @Before fun secureLock() = keyguard.setIsDeviceSecure(true)

    @After fun reset() {
        GuardService.disarm(app, loud = false)
        service?.destroy()
        idle()
    }

    /** J13: a paired listening device connecting offers to arm, tapping the offer arms; nothing otherwise. */
    @Test fun earbudsConnectingOfferToArm() {
        val buds = device("00:11:22:33:44:01", HEADSET, bonded = true)
        connect(buds)
        assertNull("auto-arm on earbuds is off", text(ARM_PROMPT))
        Prefs.setAutoArmEarbuds(app, true)
        connect(device("00:11:22:33:44:03", HEADSET, bonded = false))
        connect(device("00:11:22:33:44:04", PHONE, bonded = true))
        assertNull(text(ARM_PROMPT))
        connect(buds)
        assertEquals(s(R.string.notify_arm_earbuds), text(ARM_PROMPT))

        notes.getNotification(ARM_PROMPT).contentIntent.send()
        idle()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).create()
        assertTrue(Prefs.armed(app))
        runService()
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        connect(buds)
        assertNull("already armed", text(ARM_PROMPT))
    }

    /** J14: boot re-arms (or says it couldn't), re-applies the schedule and re-enables transit recognition. */
    @Test fun bootRearmsAndReapplies() {
        fun transitOn() = PendingIntent.getBroadcast(app, 0, Intent(app, TransitReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) != null
        Prefs.setArmed(app, true)
        Prefs.setAutoArmTransit(app, true)
        keyguard.setIsDeviceSecure(false)
        send(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(s(R.string.notify_rearm), text(INFO))
        assertFalse("transit waits for the unlock", transitOn())

        keyguard.setIsDeviceSecure(true)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        runService()
        assertEquals(Phase.WAITING_FOR_POCKET, GuardState.phase.value)
        assertTrue(transitOn())

        // A schedule window running now arms an unarmed guard after a boot.
        GuardService.disarm(app, loud = false)
        service?.destroy()
        service = null
        val now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
        Prefs.setScheduleJson(app, ArmSchedule.toJson(listOf(
            ArmSchedule.Window(java.time.DayOfWeek.entries.toSet(), now.minusHours(1), now.plusHours(1)))))
        Prefs.setScheduleOn(app, true)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Prefs.armed(app) && Prefs.scheduleArmed(app))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    private companion object {
        const val ARM_PROMPT = 9
        const val INFO = 3
        const val HEADSET = 0x240404 // audio/video, wearable headset
        const val WATCH = 0x000704 // wearable, wrist watch
        const val PHONE = 0x5a020c // phone, smartphone
    }
}
