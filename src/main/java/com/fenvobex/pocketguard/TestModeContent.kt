/*
 * Renders the unlock-delay control, then a test-mode toggle backed by the caller's testMode state.
 * Toggling sets that state first so the switch redraws, then persists the choice with
 * Prefs.setTestMode.
 */
package com.fenvobex.pocketguard

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class TestModeContent(
    private val testMode: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Composed first, so the delay control appears above the toggle.
        UnlockDelay()
        ToggleRow(
            R.drawable.ic_science,
            stringResource(R.string.settings_test),
            stringResource(R.string.settings_test_sub),
            testMode.value,
        ) { on -> testMode.value = on; Prefs.setTestMode(context, on) }
    }
}
