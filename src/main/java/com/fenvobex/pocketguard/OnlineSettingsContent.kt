/*
 * Renders the online-settings rows from states owned by the caller. The live-location toggle is
 * driven by live. The delete row only raises confirming; the delete request itself is not made
 * here. It reads busy to block repeat taps and result to pick its subtitle.
 */
package com.fenvobex.pocketguard

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

/**
 * result holds a string resource id, and null falls back to the default subtitle. busy disables
 * the delete row while it is true.
 */
internal class OnlineSettingsContent(
    private val context: Context,
    private val confirming: MutableState<Boolean>,
    private val live: MutableState<Boolean>,
    private val result: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // In order, the toggle updates live so the switch redraws, stores the choice with
        // Prefs.setLiveLocation, and then calls GuardService.refreshForeground.
        ToggleRow(
            R.drawable.ic_shield,
            stringResource(R.string.online_live),
            stringResource(R.string.online_live_sub),
            live.value,
        ) { on -> live.value = on; Prefs.setLiveLocation(context, on); GuardService.refreshForeground() }
        // The subtitle shows the outcome of the last delete request, if any
        SettingRow(
            R.drawable.ic_delete,
            stringResource(R.string.online_delete),
            stringResource(result.value ?: R.string.online_delete_sub),
            Modifier.clickable(enabled = !busy.value, role = Role.Button) { confirming.value = true },
        ) { Text("›") }
    }
}
