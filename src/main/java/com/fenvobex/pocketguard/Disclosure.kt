/*
 * Puts an explanatory dialog in front of a runtime permission request. Calling the returned lambda
 * sets the saved `showing` flag. The dialog's OK button either launches the multi-permission
 * request or, once `blocked` is set, opens the app details settings screen. The launcher callback
 * recomputes `blocked` from the result and the rationale flags, then reports whether every
 * permission was granted.
 */
package com.fenvobex.pocketguard

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shows a disclosure dialog before requesting [permissions] and returns a function that opens it.
 * If the permissions were permanently denied, the dialog leads to the app settings instead.
 */
@Composable
fun rememberDisclosedPermission(
    @StringRes disclosure: Int,
    permissions: Array<String>,
    onResult: (Boolean) -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    // This value is saved across configuration changes, so a later OK tap still goes to settings.
    // Only the launcher callback sets it.
    var blocked by rememberSaveable { mutableStateOf(false) }
    // This is not saveable, so after process death it resets to 0 and the elapsed-time check
    // cannot pass.
    var launchedAt by remember { mutableStateOf(0L) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val activity = context.findActivity()
        // Blocked requires a non-empty result, every permission denied, and no rationale for any
        // of them. If no Activity is found, it stays false.
        blocked = result.isNotEmpty() && result.values.all { !it } &&
            activity != null && result.keys.all { !activity.shouldShowRequestPermissionRationale(it) }
        // A denial returned almost instantly means the system no longer shows the prompt
        val fast = SystemClock.elapsedRealtime() - launchedAt < 400L
        // For example, a launch at 10000 ms and a result at 10150 ms give 150 < 400, so settings
        // open immediately.
        if (blocked && fast) openAppSettings(context)
        onResult(result.values.isNotEmpty() && result.values.all { it })
    }
    var showing by rememberSaveable { mutableStateOf(false) }
    if (showing) {
        AlertDialog(
            onDismissRequest = { showing = false },
            containerColor = CardColor,
            shape = RoundedCornerShape(28.dp),
            textContentColor = Muted,
            titleContentColor = TextPrimary,
            title = { Text("Permission required") },
            text = { Text(stringResource(disclosure)) },
            confirmButton = {
                TextButton(onClick = {
                    showing = false
                    if (blocked) openAppSettings(context) else {
                        // The launch time is recorded just before launching so the callback can
                        // measure how long the prompt stayed open.
                        launchedAt = SystemClock.elapsedRealtime()
                        launcher.launch(permissions)
                    }
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showing = false }) { Text("Not now") }
            },
        )
    }
    // The lambda is remembered so callers get the same instance on every recomposition.
    return remember { { showing = true } }
}

/**
 * Unwraps ContextWrapper layers until an Activity is reached, and returns null if the base is not
 * an Activity.
 */
private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

fun openAppSettings(context: Context) {
    // Any exception from startActivity is swallowed. NEW_TASK allows a non-Activity context to
    // start the screen.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
