/*
 * Renders the contact dialog's confirm button from validity flags the caller computes. On click it
 * builds a trimmed contact from the shared text states, passes it to onSave and then closes the
 * dialog.
 */
package com.fenvobex.pocketguard

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Confirm button of the add/edit contact dialog. Enabled once at least one usable
 * way to reach the contact is filled in and no filled-in field is invalid.
 */
@Composable
internal fun ContactDialogConfirmButton(
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    initial: EmergencyContact?,
    canEmail: Boolean,
    phoneOk: Boolean,
    emailOk: Boolean,
    onSave: (EmergencyContact) -> Unit,
    onDismiss: () -> Unit,
    isNew: Boolean,
) {
    // For example, a blank phone with canEmail and emailOk true enables the button, while a filled
    // phone with phoneOk false disables it even when the email is valid.
    TextButton(
        enabled = (phoneOk || canEmail && emailOk) &&
            (email.value.isBlank() || emailOk) &&
            (phone.value.isBlank() || phoneOk),
        onClick = remember(onSave, name, phone, canEmail, email, initial, onDismiss) {
            {
                // Text is read from the states at click time, so the remembered lambda sees the
                // latest input. Without canEmail, the typed email is ignored and the initial
                // contact's email, or an empty one, is kept.
                onSave(
                    EmergencyContact(
                        name.value.trim(),
                        phone.value.trim(),
                        if (canEmail) email.value.trim() else initial?.email.orEmpty(),
                    ),
                )
                // Closing comes after onSave, so the contact is handed over before the dialog goes
                // away.
                onDismiss()
            }
        },
        content = {
            Text(
                stringResource(if (isNew) R.string.contacts_add else R.string.contacts_save),
                color = Lavender,
                fontWeight = FontWeight.Bold,
            )
        },
    )
}
