/*
 * Confirm action of the approval dialog. One click closes the dialog and stores the approval. It
 * then bumps the caller's version counter, starts a background sign-in when the backend is
 * enabled, and asks for permissions when needed. The confirming flag and the version counter are
 * state owned by the caller and shared with its other controls.
 */
package com.fenvobex.pocketguard

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Approve button body: approves the contact list, bumps the version and asks for
 * permissions when location or SMS is not available.
 */
@Composable
internal fun ApproveButton(
    context: Context,
    confirming: MutableState<Boolean>,
    version: MutableIntState,
    hasLocation: Boolean,
    askPermissions: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = remember(confirming, context, hasLocation, askPermissions) {
            {
                // Closes the confirmation before any other work, so the prompt does not stay up
                // while permissions are asked.
                confirming.value = false
                // Approval is stored before the sign-in and permission steps, so it holds even
                // when those are refused or fail.
                EmergencyContacts.approve(context)
                // Every remember keyed on the version reads storage again, so the approved state
                // and the test buttons show at once.
                version.intValue++
                // Sign in off the main thread.
                if (Backend.enabled(context)) {
                    // The application context keeps the background thread from holding the
                    // screen's context.
                    val app = context.applicationContext
                    Thread { Backend.signIn(app) }.start()
                }
                // Asks again whenever location or SMS sending is unavailable.
                if (!hasLocation || !SosAlerts.canSendSms(context)) {
                    askPermissions()
                }
            }
        },
        content = content,
    )
}
