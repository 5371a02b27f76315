/*
 * Registers and unregisters Google Play services activity-transition updates for entering a
 * vehicle, delivered as broadcasts to TransitReceiver. enable and disable build the PendingIntent
 * the same way, so disable cancels the registration that enable made.
 */
package com.fenvobex.pocketguard

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/**
 * Subscribes to activity transitions for entering a vehicle; [TransitReceiver] handles them and
 * only prompts to arm.
 */
object TransitRecognition {

    fun enable(context: Context) {
        val request = ActivityTransitionRequest(listOf(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build(),
        ))
        // A missing activity recognition permission makes enable a silent no-op, so it can be
        // called again once the permission is granted.
        try {
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(request, pendingIntent(context))
        } catch (_: SecurityException) {
            // Activity recognition permission missing: nothing to do.
        }
    }

    fun disable(context: Context) {
        try {
            ActivityRecognition.getClient(context)
                .removeActivityTransitionUpdates(pendingIntent(context))
        } catch (_: SecurityException) {
        }
    }

    /**
     * On Android 12 and later the intent must be mutable so Play services can attach the
     * transition result extras that TransitReceiver extracts.
     */
    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, TransitReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
    )
}
