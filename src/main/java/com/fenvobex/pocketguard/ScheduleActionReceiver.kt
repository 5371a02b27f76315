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
        // The same actions as on the notification intents. A null or unmatched action re-applies
        // the schedule.
        when (intent.action) {
            ArmScheduler.ACTION_PAUSE_MORE -> ArmScheduler.pauseMore(context)
            ArmScheduler.ACTION_SKIP -> ArmScheduler.skipToday(context)
            ArmScheduler.ACTION_ARM_NOW -> ArmScheduler.armNow(context)
            else -> ArmScheduler.apply(context)
        }
    }
}
