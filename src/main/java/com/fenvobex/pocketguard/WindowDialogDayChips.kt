/*
 * Draws a toggleable circular chip for each day from weekDays() and writes every toggle straight
 * back into the caller-owned days state.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek

// ----- day row -----------

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WindowDialogDayChips(days: MutableState<Set<DayOfWeek>>) {
    weekDays().forEach { day ->
        val on = day in days.value
        // Keyed only on day, the lambda reads days.value when it runs, so it always edits the
        // current set; adding a day already present or removing one absent leaves the set
        // unchanged.
        val onToggle = remember(day) {
            { set: Boolean -> days.value = if (set) days.value + day else days.value - day }
        }
        // Modifiers apply in order: the chip is raised to the minimum touch size, clipped to a
        // circle, filled, made a checkbox-role toggle, then padded, so the padded area also
        // responds to taps.
        Text(
            dayName(day),
            modifier = Modifier
                .minimumInteractiveComponentSize()
                .clip(CircleShape)
                .background(if (on) Purple else Track)
                .toggleable(value = on, role = Role.Checkbox, onValueChange = onToggle)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (on) Color.White else Muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
