package com.fenvobex.pocketguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // This apply runs before any re-arm. The second apply, with the default argument,
                // runs after it and sees the phase the re-arm left.
                ArmScheduler.apply(context, false)
                // the guard was armed before, but the service is not running: re-arm it
                if (Prefs.armed(context) && GuardState.phase.value == Phase.OFF)
                    try {
                        // arm returns false without a secure screen lock: that failure gets the
                        // notice too.
                        if (!GuardService.arm(context, Prefs.autoArmed(context), false)) Notifications.showRearm(context)
                    } catch (e: Exception) {
                        Notifications.showRearm(context)
                    }
                ArmScheduler.apply(context)
                // Transit recognition waits for BOOT_COMPLETED, which arrives after
                // LOCKED_BOOT_COMPLETED once the user unlocks.
                if (intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED && Prefs.autoArmTransit(context)) {
                    TransitRecognition.enable(context)
                }
            }
        }
    }
}
