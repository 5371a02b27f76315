/*
 * Edits the weekly arm schedule: a switch, one row per time window, an add action capped at
 * ArmSchedule.MAX_WINDOWS, a note and a prompt for the exact-alarm permission. Every change writes
 * the whole window list as JSON through Prefs and then calls ArmScheduler.apply. Windows are
 * reread when the caller's refresh key or the schedule version changes, and editing records which
 * window the dialog works on. Day lists follow the locale's first day of the week.
 */
package com.fenvobex.pocketguard

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/** The seven days in the locale's week order. */
internal fun weekDays(): List<DayOfWeek> {
    val first = WeekFields.of(Locale.getDefault()).firstDayOfWeek
    // DayOfWeek.plus wraps round the week: with Sunday first this gives Sunday through Saturday,
    // with Monday first Monday through Sunday.
    return (0L..6L).map { first.plus(it) }
}

/** Short day name in the current locale, e.g. "Mon". */
internal fun dayName(day: DayOfWeek): String = day.getDisplayName(TextStyle.SHORT, Locale.getDefault())

/** The arm schedule: its switch, weekly windows (add, edit, remove) and the exact-alarm note. */
@Composable
fun ScheduleCard(refreshKey: Int) {
    val context = LocalContext.current
    val version by GuardState.scheduleVersion.collectAsState()
    // The switch is read from Prefs once and then kept locally, so its own taps show at once.
    var on by remember { mutableStateOf(Prefs.scheduleOn(context)) }
    val windows = remember(refreshKey, version) { ArmScheduler.windows(context) }
    // Keyed only on refreshKey, so the exact-alarm note changes only when the caller bumps that
    // key.
    val exact = remember(refreshKey) { ArmScheduler.exact(context) }
    // Index of the window in the dialog; -1 for a new one, null while closed.
    var editing by remember { mutableStateOf<Int?>(null) }
    // This never changes windows itself; the list shown is reread only when refreshKey or
    // scheduleVersion changes.
    val store = { list: List<ArmSchedule.Window> ->
        Prefs.setScheduleJson(context, ArmSchedule.toJson(list))
        ArmScheduler.apply(context)
    }

    // Flipping the switch stores the flag and reapplies the schedule at once; the windows stay
    // stored while it is off, just hidden.
    ToggleRow(
        R.drawable.ic_timer,
        stringResource(R.string.triggers_schedule),
        stringResource(R.string.triggers_schedule_sub),
        on,
        { on = it; Prefs.setScheduleOn(context, it); ArmScheduler.apply(context) },
    )
    if (!on) return
    // The title reads "start – end", plus the next-day note for an overnight window such as 22:00
    // – 06:00.
    windows.forEachIndexed { i, w ->
        SettingRow(
            icon = if (w.overnight) R.drawable.ic_moon else R.drawable.ic_sun,
            title = "${w.start} – ${w.end}" +
                if (w.overnight) " " + stringResource(R.string.schedule_next_day) else "",
            value = daysText(w.days),
            modifier = Modifier.clickable { editing = i },
        ) {
            CircleIconButton(R.drawable.ic_delete, stringResource(R.string.schedule_remove)) {
                // Removes by position from the list this composition read: with three windows,
                // deleting index 1 stores windows 0 and 2.
                store(windows.filterIndexed { j, _ -> j != i })
            }
        }
    }
    if (windows.size < ArmSchedule.MAX_WINDOWS) {
        PillAction(stringResource(R.string.schedule_add), { editing = -1 })
    }
    Text(stringResource(R.string.schedule_note), color = Muted, fontSize = 12.sp)
    // The exact-alarm settings action exists from API 31, so older versions get no prompt;
    // runCatching keeps a device without that page from crashing on the tap.
    if (!exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PermissionWarning(stringResource(R.string.schedule_exact)) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName)),
                )
            }
        }
    }
    // getOrNull(-1) is null, so a new window starts as every day, 09:00 to 17:00. On save an index
    // outside windows appends, an existing index replaces in place, and editing is cleared either
    // way.
    editing?.let { i ->
        val initial = windows.getOrNull(i)
            ?: ArmSchedule.Window(weekDays().toSet(), LocalTime.of(9, 0), LocalTime.of(17, 0))
        WindowDialog(initial, onDismiss = { editing = null }) { w ->
            store(if (i in windows.indices) windows.mapIndexed { j, o -> if (j == i) w else o } else windows + w)
            editing = null
        }
    }
}

/** "Every day", or the chosen days' short names in week order. */
@Composable
private fun daysText(days: Set<DayOfWeek>): String =
    if (days.size == 7) stringResource(R.string.schedule_every_day)
    else weekDays().filter { it in days }.joinToString(", ") { dayName(it) }

/** Add / edit dialog of one window: days, start and end. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WindowDialog(
    initial: ArmSchedule.Window,
    onDismiss: () -> Unit,
    onSave: (ArmSchedule.Window) -> Unit,
) {
    // days stays a MutableState rather than a delegated var, so the chips and the save button read
    // and change the same state; all three states are seeded from initial once per dialog.
    val days = remember { mutableStateOf(initial.days) }
    var start by remember { mutableStateOf(initial.start) }
    var end by remember { mutableStateOf(initial.end) }
    // Save is enabled only with at least one day chosen, so this dialog never saves a window with
    // no days.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = days.value.isNotEmpty(),
                onClick = { onSave(ArmSchedule.Window(days.value, start, end)) },
            ) { WindowDialogSaveButton(days) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = Muted) }
        },
        title = { Text(stringResource(R.string.schedule_edit_title), fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { WindowDialogDayChips(days) }
                TimeStepper(stringResource(R.string.schedule_start), start) { start = it }
                TimeStepper(stringResource(R.string.schedule_end), end) { end = it }
                // An end equal to the start also counts as next day, so 09:00 – 09:00 shows the
                // note.
                if (!end.isAfter(start)) Text(stringResource(R.string.schedule_next_day), color = Lavender, fontSize = 13.sp)
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = CardColor,
        titleContentColor = TextPrimary,
        textContentColor = Muted,
    )
}

/** A label and a time with hour and minute steppers ("−" / "+", five minutes a step). */
@Composable
private fun TimeStepper(label: String, time: LocalTime, onChange: (LocalTime) -> Unit) {
    Column {
        Text(label, color = TextPrimary, fontSize = 15.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // LocalTime arithmetic wraps at midnight, so 23:30 plus an hour is 00:30.
            Step("−") { onChange(time.minusHours(1)) }
            Text("%02d".format(time.hour), color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Step("+") { onChange(time.plusHours(1)) }
            Text(":", color = TextPrimary, fontSize = 17.sp)
            // Minutes wrap within the hour without touching it: 00 minus a step gives 55 and 55
            // plus a step gives 00, both in the same hour.
            Step("−") { onChange(time.withMinute((time.minute + 55) % 60)) }
            Text("%02d".format(time.minute), color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Step("+") { onChange(time.withMinute((time.minute + 5) % 60)) }
        }
    }
}

/**
 * minimumInteractiveComponentSize pads the small glyph to the Material minimum touch target;
 * clipping before clickable keeps the ripple round.
 */
@Composable
private fun Step(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.minimumInteractiveComponentSize().clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        color = Lavender,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}
