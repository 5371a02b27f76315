/*
 * Renders the settings card for the SOS contacts from values read out of storage. Each value is
 * cached by remember under refreshKey and a local version counter. Every write (owner name, list
 * save, language, approval, permission callback) bumps that counter so the reads run again. Adding
 * starts from the contacts picker, whose result seeds a dialog, or from the manual button; editing
 * and removal track a contact by its index in the current list. Approval passes through a
 * confirmation dialog that hands the shared state to ApproveButton, and the test buttons appear
 * only once the list is approved.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The emergency contacts: owner name, the contacts (pick, add, edit, remove), SMS language,
 * text preview, approval with its consent and permissions, and the test message.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EmergencyContactsCard(refreshKey: Int) {
    val context = LocalContext.current
    // Bumped on every change, so everything read from storage below is read again.
    val version = remember { mutableIntStateOf(0) }
    // Reading intValue here subscribes this composable to the counter, so an increment recomposes
    // it and changes the keys below.
    val v = version.intValue
    val contacts = remember(refreshKey, v) { EmergencyContacts.list(context) }
    val approved = remember(refreshKey, v) { EmergencyContacts.approved(context) }
    val language = remember(refreshKey, v) { EmergencyContacts.smsLanguage(context) }
    val hasLocation = remember(refreshKey, v) { SosAlerts.hasLocation(context) }
    // Not keyed on the version, so a local bump doesn't read it again; only a new refreshKey does.
    val canEmail = remember(refreshKey) { Backend.enabled(context) }
    // Held in local state so typing shows at once. It resets from storage only when refreshKey
    // changes.
    var owner by remember(refreshKey) { mutableStateOf(EmergencyContacts.ownerName(context)) }
    val addingNumber = remember { mutableStateOf(false) }
    // The contact read from the picker, used as the dialog's starting values and cleared when the
    // dialog closes.
    var picked by remember { mutableStateOf<EmergencyContact?>(null) }
    // Index into contacts of the entry being edited; null when not editing.
    var editIndex by remember { mutableStateOf<Int?>(null) }
    // Index waiting for removal confirmation; null when no removal dialog is open.
    var removing by remember { mutableStateOf<Int?>(null) }
    val confirming = remember { mutableStateOf(false) }
    // Its trailing callback bumps the version, so hasLocation and the other stored values are read
    // again.
    val askPermissions = rememberDisclosedPermission(
        R.string.disclose_location_sms,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS),
    ) { version.intValue++ }
    // The picked phone row is readable without READ_CONTACTS; it opens the add dialog filled in.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        // A failing query is swallowed, and the dialog stays closed.
        runCatching {
            context.contentResolver.query(uri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use {
                if (it.moveToFirst()) {
                    // Null columns become empty strings. The dialog starts from these values, for
                    // the user to complete.
                    picked = EmergencyContact(it.getString(0).orEmpty(), it.getString(1).orEmpty())
                    // Opens the same dialog as the manual button, this time with picked as the
                    // seed.
                    addingNumber.value = true
                }
            }
        }
    }
    // Every list change goes through here: the list is stored first, then the version bump reloads
    // contacts, approval and the preview.
    val save = { list: List<EmergencyContact> ->
        EmergencyContacts.save(context, list)
        version.intValue++
    }

    SettingRow(
        R.drawable.ic_sos,
        stringResource(R.string.contacts_title),
        stringResource(if (BuildConfig.PLAY_STORE) R.string.contacts_sub_play else R.string.contacts_sub),
        tint = Red,
    )
    // Each keystroke is stored at once and bumps the version, so values derived from storage, such
    // as the preview, are rebuilt.
    OutlinedTextField(
        owner,
        { owner = it; EmergencyContacts.setOwnerName(context, it); version.intValue++ },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.contacts_name)) },
        singleLine = true,
    )
    if (owner.isBlank()) Text(stringResource(R.string.contacts_need_name), color = Amber, fontSize = 13.sp)

    contacts.forEachIndexed { i, c ->
        val ok = EmergencyContacts.reachable(context, c)
        // The title falls back from name to phone to email. The subtitle joins the non-blank phone
        // and, when email is allowed, the email with a dot. So a contact with only a phone shows
        // that number as both title and subtitle.
        SettingRow(
            if (ok) R.drawable.ic_bell else R.drawable.ic_warning,
            c.name.ifBlank { c.phone.ifBlank { c.email } },
            listOf(c.phone, if (canEmail) c.email else "").filter { it.isNotBlank() }.joinToString(" · "),
            Modifier.clickable { editIndex = i },
            tint = if (ok) Lavender else Amber,
        ) {
            // Only marks the index; the confirmation dialog below does the removal.
            CircleIconButton(R.drawable.ic_delete, stringResource(R.string.contacts_remove)) { removing = i }
        }
    }
    // Shown only when contacts exist and none of them is reachable; an empty list shows nothing
    // here.
    if (contacts.isNotEmpty() && contacts.none { EmergencyContacts.reachable(context, it) }) {
        Text(stringResource(R.string.contacts_none_reachable), color = Amber, fontSize = 13.sp)
    }
    // The add buttons disappear once the list reaches EmergencyContacts.MAX.
    if (contacts.size < EmergencyContacts.MAX) {
        FlowRow {
            AddContactButtons(
                pick,
                addingNumber,
                { Text(stringResource(R.string.contacts_add_pick), color = Lavender) },
                { Text(stringResource(R.string.contacts_add_number), color = Lavender) },
            )
        }
    }

    Column {
        Text(stringResource(R.string.contacts_sms_language), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.contacts_sms_language_why), color = Muted, fontSize = 13.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One pill per language. The stored language is highlighted, and a tap stores the choice
        // and bumps the version.
        EmergencyContacts.SmsLanguage.entries.forEach { l ->
            PillAction(
                stringResource(if (l == EmergencyContacts.SmsLanguage.BANGLISH) R.string.sms_banglish else R.string.sms_english),
                { EmergencyContacts.setSmsLanguage(context, l); version.intValue++ },
                if (l == language) Lavender else Muted,
            )
        }
    }

    Text(stringResource(R.string.contacts_preview), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    // Recomputed on each version bump, so it follows changes to the name, language and contacts.
    val preview = remember(refreshKey, v) {
        EmergencyContacts.previewText(context) + "\n\n" + EmergencyContacts.previewUpdateText(context)
    }
    Text(
        preview,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Track).padding(12.dp),
        color = TextPrimary,
        fontSize = 13.sp,
    )

    // An approved list shows the test buttons. Otherwise a non-empty list shows the not-approved
    // warning, and an empty list shows neither.
    if (approved) {
        Text(stringResource(R.string.contacts_approved), color = Green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        FlowRow {
            TestMessageButtons(
                context,
                hasLocation,
                askPermissions,
                { Text(stringResource(R.string.contacts_test), color = Lavender) },
                { Text(stringResource(R.string.contacts_allow_location), color = Amber) },
            )
        }
    } else if (contacts.isNotEmpty()) {
        Text(stringResource(R.string.contacts_not_approved), color = Amber, fontSize = 14.sp)
        // Approval needs the owner's name and someone reachable.
        if (owner.isNotBlank() && contacts.any { EmergencyContacts.reachable(context, it) }) {
            // Only opens the confirmation; the approval itself happens in ApproveButton.
            PillAction(stringResource(R.string.contacts_approve), { confirming.value = true })
        }
    }

    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                ApproveButton(context, confirming, version, hasLocation, askPermissions) {
                    Text(stringResource(R.string.contacts_approve), color = Lavender, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { CancelButton { confirming.value = false } },
            title = { Text(stringResource(R.string.contacts_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (BuildConfig.PLAY_STORE) R.string.contacts_confirm_play else R.string.contacts_confirm))
                    // The live-sharing line appears only when Backend.enabled was true at the last
                    // refresh.
                    if (canEmail) Text(stringResource(R.string.contacts_confirm_live))
                    Text(stringResource(R.string.contacts_confirm_more))
                }
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
            textContentColor = Muted,
        )
    }
    // Removes by the index captured when the delete icon was tapped. The title uses getOrNull, so
    // an index past the end shows an empty name rather than throwing.
    removing?.let { i ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = { removing = null; save(contacts.filterIndexed { j, _ -> j != i }) }) {
                    Text(stringResource(R.string.contacts_remove), color = Red)
                }
            },
            dismissButton = { CancelButton { removing = null } },
            title = { Text(stringResource(R.string.contacts_remove_who, contacts.getOrNull(i)?.name.orEmpty())) },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
        )
    }
    // One dialog serves both cases. A set editIndex means edit; otherwise addingNumber opened it,
    // with picked as the seed when the contact came from the picker.
    if (addingNumber.value || editIndex != null) {
        // Copied to a val because a delegated var can't be smart-cast; the save lambda then uses
        // this index.
        val edited = editIndex
        // Saving replaces the edited entry at its index, or appends a new one to the end.
        ContactDialog(
            edited?.let { contacts.getOrNull(it) },
            picked,
            canEmail,
            onDismiss = { addingNumber.value = false; editIndex = null; picked = null },
        ) { c -> save(if (edited != null) contacts.mapIndexed { j, o -> if (j == edited) c else o } else contacts + c) }
    }
}

/**
 * The shared cancel action of all three dialogs.
 */
@Composable
private fun CancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(R.string.action_cancel), color = Muted) }
}

/** Add / edit dialog: name, number and, with live mode on, email. */
@Composable
private fun ContactDialog(
    initial: EmergencyContact?,
    seed: EmergencyContact?,
    canEmail: Boolean,
    onDismiss: () -> Unit,
    onSave: (EmergencyContact) -> Unit,
) {
    // An edited contact wins over a picked seed; with neither, the fields start empty.
    val from = initial ?: seed
    // remember without keys: the fields keep their typed text across recompositions and take the
    // starting values only when the dialog first enters composition.
    val name = remember { mutableStateOf(from?.name.orEmpty()) }
    val phone = remember { mutableStateOf(from?.phone.orEmpty()) }
    val email = remember { mutableStateOf(from?.email.orEmpty()) }
    // Phone and email validity are recomputed from the current field text on every recomposition
    // and passed to the confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ContactDialogConfirmButton(
                name, phone, email, initial, canEmail,
                EmergencyContacts.canText(phone.value),
                EmergencyContacts.looksLikeEmail(email.value),
                onSave, onDismiss, isNew = initial == null,
            )
        },
        dismissButton = { CancelButton(onDismiss) },
        title = { Text(stringResource(if (initial == null) R.string.contacts_add else R.string.contacts_edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(name, R.string.contacts_contact_name, KeyboardType.Text)
                Field(phone, R.string.contacts_number, KeyboardType.Phone)
                // The email field is hidden when email is off, and the confirm button then keeps
                // the edited contact's stored email.
                if (canEmail) Field(email, R.string.contacts_email, KeyboardType.Email)
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = CardColor,
        titleContentColor = TextPrimary,
    )
}

/**
 * A single-line field bound directly to the given state, with the keyboard type chosen by the
 * caller.
 */
@Composable
private fun Field(state: MutableState<String>, label: Int, type: KeyboardType) {
    OutlinedTextField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}
