/*
 * Adds two link rows to the settings column. The guide row hands its tap to the caller's
 * onOpenGuide callback. The policy row builds a view intent for PRIVACY_POLICY_URL and starts it
 * from context. Neither row has a subtitle, and both end in a chevron.
 */
package com.fenvobex.pocketguard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

/**
 * Guide and privacy-policy link rows.
 */
internal class SettingsLinksContent(
    private val onOpenGuide: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingRow(
            R.drawable.ic_help,
            stringResource(R.string.main_guide),
            null,
            Modifier.clickable(role = Role.Button, onClick = onOpenGuide),
        ) { Text("›") }
        // The row is never disabled, so each tap tries the launch again. Any exception from
        // startActivity is discarded without feedback to the user.
        SettingRow(
            R.drawable.ic_lock,
            stringResource(R.string.settings_privacy),
            null,
            Modifier.clickable(role = Role.Button) {
                // Ignore a missing browser
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL))) }
            },
        ) { Text("›") }
    }
}
