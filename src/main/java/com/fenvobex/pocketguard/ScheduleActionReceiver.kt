package com.fenvobex.pocketguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the schedule notification actions (skip today, pause more, arm now);
 * any other action re-applies the schedule.
 */
class ScheduleActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // These strings must match the actions on the notification intents. A null or unmatched
        // action re-applies the schedule.
        when (intent.action) {
            "com.fenvobex.pocketguard.SCHEDULE_PAUSE_MORE" -> ArmScheduler.pauseMore(context)
            "com.fenvobex.pocketguard.SCHEDULE_SKIP" -> ArmScheduler.skipToday(context)
            "com.fenvobex.pocketguard.SCHEDULE_ARM_NOW" -> ArmScheduler.armNow(context)
            else -> ArmScheduler.apply(context)
        }
    }
}
