/*
 * Test-side control of the device and its activities. TestPhone sets the grants the app's setup
 * checks read (secure lock, notification permission, battery exemption, full-screen intents) and
 * opens activities as the system would, keeping their controllers. close() tears those down,
 * drains the main looper and resets shared state after each test. FullScreenIntents is a
 * Robolectric shadow whose canUseFullScreenIntent answer is a static flag that ready() sets and
 * close() clears.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNotificationManager
import java.time.Duration

/** The phone under the app: the grants the setup checklist reads from the system. */
object TestPhone {
    /**
     * Read on each access, since Robolectric makes a new Application for each test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun secure(on: Boolean) = shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    fun battery(exempt: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, exempt)

    /**
     * Lives in the object for the whole run, so close() must empty it, or a later test would tear
     * down activities a second time.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Frames only as the clock moves: Home's endless animations would otherwise keep every looper idle()
     * (the activity controller's too) busy for ever.
     */
    fun start() = ShadowChoreographer.setPaused(true)

    /** MainActivity started with [intent], as the system starts it. */
    fun open(intent: Intent? = null) = open(MainActivity::class.java, intent)

    /** [cls] started with [intent], as the system starts it, and destroyed by [close]. */
    fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }

    /**
     * Destroys what [open] started and runs what is left on the main looper. A test that ends with Compose
     * work queued leaves Compose's dispatcher waiting for it for good (Robolectric drops the queue), which
     * freezes every Compose screen of the later tests. Disarms, and puts back the process-wide state a test
     * may have changed.
     */
    fun close() {
        // Disarms first, so no alarm restarts screens while the activities are torn down.
        GuardService.disarm(app)
        GuardState.unlockStopsAlarm.value = true
        DetectionLog.clear()
        // Each teardown is wrapped, so a throw from one controller stops neither the others nor
        // the drain below.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // Five 20 ms steps move the paused clock 100 ms and run what falls due on the way, frames
        // included.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Reset last, after the drain, so no later test starts with full-screen intents granted.
        FullScreenIntents.allowed = false
    }

    /** Every required setup step done: a secure lock, notifications, no battery limits, full-screen alarms. */
    fun ready() {
        secure(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        battery(true)
        FullScreenIntents.allowed = true
    }
}

/** Robolectric's NotificationManager never allows full-screen intents; this one does when the phone has granted them. */
@Implements(NotificationManager::class)
class FullScreenIntents : ShadowNotificationManager() {
    /**
     * canUseFullScreenIntent exists on NotificationManager from API 34; below that, this shadow
     * adds nothing.
     */
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent() = allowed

    companion object {
        /** Set back to false by [TestPhone.close]. */
        @JvmStatic var allowed = false
    }
}
