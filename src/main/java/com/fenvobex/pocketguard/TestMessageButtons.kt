/*
 * Adds to a flow row a button that sends a test alert SMS and, while location access is missing, a
 * second button that runs the caller's permission request. The caller supplies the content of both
 * buttons as composable slots.
 */
package com.fenvobex.pocketguard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The test-SMS button, plus the grant-permissions button while location is missing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TestMessageButtons(
    context: Context,
    hasLocation: Boolean,
    askPermissions: () -> Unit,
    testContent: @Composable RowScope.() -> Unit,
    permissionsContent: @Composable RowScope.() -> Unit,
) {
    // The click handler is remembered per context, so recomposition keeps the same lambda until
    // the context changes.
    TextButton(
        onClick = remember(context) {
            {
                if (SosAlerts.sendTest(context)) {
                    // A toast appears only when the test reports success.
                    Toast.makeText(context, R.string.contacts_test_sent, Toast.LENGTH_SHORT).show()
                }
            }
        },
        content = testContent,
    )
    // Only location is checked here, so missing SMS permission alone does not show this button.
    if (!hasLocation) {
        // The button only calls the caller's lambda; any result of the permission request reaches
        // this code only through a later hasLocation value.
        TextButton(onClick = askPermissions, content = permissionsContent)
    }
}
