/*
 * Shows the schedule's current state on Home as one line of text with action buttons under it,
 * read from ArmScheduler.status. The status is recomputed whenever the caller's refresh key, the
 * schedule version or the guard phase changes, so the card follows both schedule edits and arming.
 */
package com.fenvobex.pocketguard

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Home's schedule summary with its pause / skip / arm-now actions; nothing while the schedule is off. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScheduleCard(refreshKey: Int) {
    val context = LocalContext.current
    val version by GuardState.scheduleVersion.collectAsState()
    val phase by GuardState.phase.collectAsState()
    // A null status returns before the spacer, so no empty gap is left on Home.
    val status = remember(refreshKey, version, phase) { ArmScheduler.status(context) } ?: return
    // Times within today show as a clock time; later ones also name the weekday.
    val at = { ms: Long ->
        DateUtils.formatDateTime(
            context, ms,
            if (DateUtils.isToday(ms)) DateUtils.FORMAT_SHOW_TIME
            else DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY,
        )
    }
    val paused = status.pausedUntil
    // Cases are checked in order, so an armed window wins over a pause: with both armedUntil and
    // pausedUntil set, the "on" text shows. A skip is a pause with skipped set; notArmed wins only
    // over the next start, and with none of these the row has no value text.
    val text = when {
        status.armedUntil != null -> stringResource(R.string.home_schedule_on, at(status.armedUntil))
        paused != null && status.skipped -> stringResource(R.string.home_schedule_skipped, at(paused))
        paused != null -> stringResource(R.string.home_schedule_paused, at(paused))
        status.notArmed -> stringResource(R.string.home_schedule_not_armed)
        status.nextStart != null -> stringResource(R.string.home_schedule_next, at(status.nextStart))
        else -> null
    }
    Spacer(Modifier.height(12.dp))
    GlassCard {
        // Amber marks the not-armed state; every other state uses Lavender.
        SettingRow(
            icon = R.drawable.ic_timer,
            title = stringResource(R.string.triggers_schedule),
            value = text,
            tint = if (status.notArmed) Amber else Lavender,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeScheduleCardActions(paused, status, context)
        }
    }
}
