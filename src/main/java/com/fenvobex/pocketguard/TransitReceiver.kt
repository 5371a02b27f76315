package com.fenvobex.pocketguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Wakes the app when the user gets into a vehicle; if auto-arm for transit is on and the guard is
 * off, it shows an arm prompt.
 */
class TransitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts that carry no transition result are ignored.
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        val inVehicle = result.transitionEvents.any {
            it.activityType == DetectedActivity.IN_VEHICLE &&
                it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
        }
        // This only posts a prompt and never arms. If the guard is in any phase other than OFF,
        // nothing is shown.
        if (inVehicle && Prefs.autoArmTransit(context) && GuardState.phase.value == Phase.OFF) {
            Notifications.showArmPrompt(context, R.string.notify_arm_transit)
        }
    }
}
