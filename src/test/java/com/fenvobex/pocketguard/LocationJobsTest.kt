/*
 * Drives the guard's location jobs end to end under Robolectric. fix pushes GPS positions through
 * the shadow LocationManager, sentText reads what the shadow SmsManager last sent, and idle
 * advances the main looper so posted work and timers run. Each test grants permissions and sets
 * the keyguard and contacts before it arms or opens the app. disarm then resets the guard and
 * closes the phone after every test, so no armed state carries into the next one.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import com.fenvobex.pocketguard.stubs.LocationHost
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The jobs that rest on Google Play services' location host (here its stand-in, stubs/.../LocationHost.kt). */
@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs every task and delayed message that falls
     * due within that span; the tests rely on this to let timers such as the five-minute follow-up
     * fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun fix(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 9f
            // Both timestamps follow the current clocks, so each simulated fix carries a later
            // time than the one before it.
            time = 1_700_000_000_000L + SystemClock.elapsedRealtime()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    /**
     * Joins the destination, a space and every multipart part with no separator, so one startsWith
     * or endsWith check covers both the recipient and the whole body.
     */
    private fun sentText() = shadowOf(app.getSystemService(SmsManager::class.java))
        .lastSentMultipartTextMessageParams.let { it.destinationAddress + " " + it.parts.joinToString("") }

    /** Robolectric has no phone SMS service ("isms"), which SmsManager.divideMessage asks for the subscription. */
    private fun smsService() = ShadowServiceManager.addBinderService("isms", ISms::class.java,
        Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; IBinder::class.java -> Binder(); else -> null }
        } as ISms)

    /**
     * Runs after every test. The 100 ms idle lets work posted by the disarm finish before
     * TestPhone.close runs.
     */
    @After fun disarm() {
        GuardService.disarm(app)
        idle(100)
        TestPhone.close()
    }

    /** J8: the SOS text carries the fix's map link; a fix 300 m away five minutes on sends the update text. */
    @Test fun sosTextsTheLocationAndFollowsUp() {
        // Registered before anything in the alert path divides a message.
        smsService()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        // The contact is saved, the owner's name set and the list approved; the first text's
        // opening is checked against that owner name.
        EmergencyContacts.save(app, listOf(EmergencyContact("Rina", "+1 555 010-0100")))
        EmergencyContacts.setOwnerName(app, "Sam")
        EmergencyContacts.approve(app)
        // The fix lands before arming; 23.780000 and 23.78 are the same double, so the map link
        // compared below is built from exactly these coordinates.
        fix(23.780000, 90.400000)
        assertTrue(GuardService.arm(app))
        // arm only requests a service start; building GuardService from the recorded start intent
        // and calling startCommand is what runs its start path here.
        Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        GuardService.requestSos("app")
        idle(6_000)
        val first = sentText()
        assertTrue(first, first.startsWith("+15550100100 EMERGENCY: Sam needs help."))
        assertTrue(first, AlertPlan.mapLink(23.78, 90.4) in first)

        // Five minutes later comes a fix 0.0027° of latitude north: at roughly 111 km per degree
        // that is about 300 m, the move the update text answers.
        idle(300_000)
        fix(23.782700, 90.400000)
        // A short idle is enough here, since the new fix alone leads to the update text.
        idle(100)
        val update = sentText()
        assertTrue(update, update.startsWith("+15550100100 Location update for Sam at "))
        assertTrue(update, update.endsWith(AlertPlan.mapLink(23.7827, 90.4)))
    }

    /** J13: with auto-arm in transit on, entering a vehicle posts the arm prompt, and tapping it arms. */
    @Test fun enteringAVehiclePromptsToArm() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        Prefs.setAutoArmTransit(app, true)
        TestPhone.open()
        // Delivers an enter-in-vehicle activity transition to the app, as a real
        // activity-recognition update would.
        LocationHost.transition(app, ActivityTransition.ACTIVITY_TRANSITION_ENTER, DetectedActivity.IN_VEHICLE)
        idle(100)
        // The prompt is picked out by its text; single fails if it was posted twice or not at all.
        val prompt = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single {
            it.extras.getString(Notification.EXTRA_TEXT) == app.getString(R.string.notify_arm_transit)
        }

        // The lock becomes secure only between the prompt and the tap, because arming needs a
        // secure lock.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Opening the activity with the prompt's saved content intent is what tapping the
        // notification does.
        TestPhone.open(shadowOf(prompt.contentIntent).savedIntent)
        assertTrue(Prefs.armed(app))
    }
}
