/*
 * Renders the dialog's save label, with its colour driven by the days selection state.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.DayOfWeek

/** Save label; highlighted only while at least one day is selected. */
@Composable
internal fun RowScope.WindowDialogSaveButton(days: MutableState<Set<DayOfWeek>>) {
    // Reading days.value during composition makes the label recompose whenever the selection
    // changes.
    Text(
        stringResource(R.string.contacts_save),
        color = if (days.value.isNotEmpty()) Lavender else Muted,
        fontWeight = FontWeight.Bold,
    )
}
