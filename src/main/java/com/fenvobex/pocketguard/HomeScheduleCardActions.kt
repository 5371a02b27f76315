/*
 * Shows up to three pill actions on the home schedule card, chosen from the pause value and the
 * scheduler status, and each tap hands the context to ArmScheduler.
 */
package com.fenvobex.pocketguard

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.HomeScheduleCardActions(
    paused: Long?,
    status: ArmScheduler.Status,
    context: Context,
) {
    if (paused != null || status.notArmed) {
        // Keying remember on context keeps the same click lambda across recompositions until the
        // context changes.
        val onClick = remember(context) { { ArmScheduler.armNow(context) } }
        PillAction(stringResource(R.string.schedule_arm_now), onClick)
    }
    // The three checks are independent, so a paused, unskipped schedule shows all three pills at
    // once.
    if (paused != null && !status.skipped) {
        val onClick = remember(context) { { ArmScheduler.pauseMore(context) } }
        PillAction(stringResource(R.string.schedule_pause_more), onClick)
    }
    if (!status.skipped) {
        val onClick = remember(context) { { ArmScheduler.skipToday(context) } }
        PillAction(stringResource(R.string.schedule_skip), onClick, tint = Muted)
    }
}
