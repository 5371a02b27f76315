/*
 * Lays out two text buttons inside a flow row. The first launches the system picker over phone
 * data rows, using a launcher the caller owns; the caller's result handler then reads the chosen
 * row. The second sets the caller's shared addingNumber flag, and the caller watches that flag to
 * show its entry dialog. Both click lambdas are remembered, so recomposition keeps the same
 * instances until a key changes.
 */
package com.fenvobex.pocketguard

import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The device-contacts and manual-add buttons. A failed picker launch is ignored.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AddContactButtons(
    pick: ManagedActivityResultLauncher<Intent, ActivityResult>,
    addingNumber: MutableState<Boolean>,
    pickContent: @Composable RowScope.() -> Unit,
    addContent: @Composable RowScope.() -> Unit,
) {
    // Keyed on the scope and the launcher, so a replaced launcher gets a fresh click handler
    // rather than a stale one.
    TextButton(onClick = remember(this, pick) {
        {
            // Launching throws if no app can handle the pick, so the click then does nothing.
            runCatching {
                // Picking from phone data rows returns a chosen number, not just a contact.
                pick.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            }
        }
    }, content = pickContent)
    // Only opens the manual-entry form; no contact is saved here.
    TextButton(onClick = remember(addingNumber) {
        { addingNumber.value = true }
    }, content = addContent)
}
