/*
 * Builds the settings page where the user turns alarm triggers, auto-arming, trusted Bluetooth
 * devices and evidence capture on or off. Each toggle starts from its Prefs value. On change it
 * writes the new value straight back to Prefs, and some toggles also start a permission request or
 * a service refresh. Permission and setup checks are keyed on refreshKey, so the caller bumps that
 * key to read them again. The toggle states are not keyed and keep their values across those
 * bumps. Permission callbacks update local state, so warnings can disappear before the next
 * refresh. DevicePicker stores the checked paired-device addresses as the trusted set.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The triggers page — what sets the alarm off, and what it does.
 */
@Composable
fun TriggersScreen(refreshKey: Int) {
    val ctx = LocalContext.current
    // This is a snapshot taken once per refreshKey value. Its bluetoothPermission and
    // activityPermission flags stay as read until the key changes, even after a grant made on this
    // page.
    val status = remember(refreshKey) { SetupStatus.read(ctx) }
    // These toggle states are remembered without a key, so each holds the Prefs value read at
    // first composition. Every handler below updates the state and Prefs together to keep them
    // matched.
    var airplane by remember { mutableStateOf(Prefs.airplaneAlarm(ctx)) }
    var charger by remember { mutableStateOf(Prefs.chargerAlarm(ctx)) }
    var earbuds by remember { mutableStateOf(Prefs.earbudsAlarm(ctx)) }
    var autoEarbuds by remember { mutableStateOf(Prefs.autoArmEarbuds(ctx)) }
    var autoTransit by remember { mutableStateOf(Prefs.autoArmTransit(ctx)) }
    var photos by remember { mutableStateOf(Prefs.intruderPhotos(ctx)) }
    var tableGuard by remember { mutableStateOf(Prefs.tableGuard(ctx)) }
    var sosButtons by remember { mutableStateOf(Prefs.sosButtons(ctx)) }

    // This is keyed on refreshKey but is still a var, so the camera callbacks can set it directly
    // between refreshes.
    var hasCamera by remember(refreshKey) {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // The Bluetooth permission is explained before it is asked for.
    val requestBluetooth = rememberDisclosedPermission(
        R.string.disclose_bluetooth, arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    )
    // The callback reads Prefs at grant time, not the local autoTransit state. It subscribes only
    // when the grant succeeded and auto-transit is still switched on.
    val requestActivity = rememberDisclosedPermission(
        R.string.disclose_activity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
    ) { granted ->
        // Re-subscribe as soon as the permission is granted.
        if (granted && Prefs.autoArmTransit(ctx)) TransitRecognition.enable(ctx)
    }
    // The grant result alone decides hasCamera, which hides the photo warning without waiting for
    // a refresh.
    val requestCamera = rememberDisclosedPermission(
        R.string.disclose_camera, arrayOf(Manifest.permission.CAMERA)
    ) { granted -> hasCamera = granted }
    // Re-read whenever the refresh key changes.
    var hasMic by remember(refreshKey) {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Whether the SOS keys are set up, re-read whenever the refresh key changes.
    val sosKeysOn = remember(refreshKey) { SosSetup.keysEnabled(ctx) }
    // Calling enableKeys takes no arguments. The setup helper is given the refresh key alongside
    // this screen's own keysEnabled snapshot.
    val enableKeys = rememberSosKeysSetup(refreshKey)
    // Camera and microphone are asked for together.
    val requestSosRecord = rememberDisclosedPermission(
        R.string.disclose_sos_record,
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
    ) { _ ->
        hasCamera = ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // The grant flag is ignored because two permissions were asked for and either may be
        // granted alone. Each one is checked again instead. GuardService.refreshForeground() runs
        // when at least one of them is now held.
        hasMic = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Re-declare the foreground service now that recording rights may have changed.
        if (hasCamera || hasMic) GuardService.refreshForeground()
    }
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so no request is made on
    // older versions. No request is made either when the snapshot already shows it granted.
    val requestBluetoothOnce = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !status.bluetoothPermission) {
            requestBluetooth()
        }
    }

    TabPage(
        title = stringResource(R.string.triggers_title),
        subtitle = stringResource(R.string.triggers_sub),
    ) {
                SectionLabel(stringResource(R.string.triggers_alarms))
                GlassCard {
                    SettingRow(
                        R.drawable.ic_pocket,
                        stringResource(R.string.triggers_pocket),
                        stringResource(R.string.triggers_pocket_sub),
                    ) {
                        // Pocket detection has no preference here, so its switch is fixed on and
                        // disabled.
                        Switch(checked = true, onCheckedChange = null, enabled = false)
                    }
                    ToggleRow(
                        R.drawable.ic_shield,
                        stringResource(R.string.triggers_table),
                        stringResource(R.string.triggers_table_sub),
                        tableGuard,
                        { tableGuard = it; Prefs.setTableGuard(ctx, it) },
                    )
                    ToggleRow(
                        R.drawable.ic_vibration,
                        stringResource(R.string.triggers_sos),
                        stringResource(R.string.triggers_sos_sub),
                        sosButtons,
                        {
                            // The order is state, then Prefs, then GuardService.refreshSos(). This
                            // order is followed whether the switch goes on or off.
                            sosButtons = it
                            Prefs.setSosButtons(ctx, it)
                            GuardService.refreshSos()
                            // Ask for recording rights first; otherwise offer
                            // to set up the keys.
                            when {
                                // Turning the feature off needs no further step.
                                !it -> {}
                                // Example: switching on with the camera granted but the microphone
                                // missing asks for both permissions together. Key setup is not
                                // offered in that same tap.
                                !hasCamera || !hasMic -> requestSosRecord()
                                // Key setup is offered only when both recording permissions are
                                // already held.
                                !sosKeysOn -> enableKeys()
                            }
                        },
                    )
                    // Each missing piece gets its own warning, so the recording warning and the
                    // keys warning can appear together.
                    if (sosButtons) {
                        if (!hasCamera || !hasMic) {
                            PermissionWarning(
                                text = stringResource(R.string.permission_sos_record),
                                onGrant = requestSosRecord,
                            )
                        }
                        if (!sosKeysOn) {
                            PermissionWarning(
                                text = stringResource(R.string.sos_keys_off),
                                action = stringResource(R.string.action_turn_on),
                                onGrant = enableKeys,
                            )
                        }
                        Text(
                            stringResource(R.string.sos_other_ways),
                            color = Muted,
                            fontSize = 12.sp,
                        )
                        Text(
                            stringResource(R.string.sos_legal),
                            color = Muted,
                            fontSize = 12.sp,
                        )
                    }
                    ToggleRow(
                        R.drawable.ic_flight,
                        stringResource(R.string.triggers_airplane),
                        stringResource(R.string.triggers_airplane_sub),
                        airplane,
                        { airplane = it; Prefs.setAirplaneAlarm(ctx, it) },
                    )
                    ToggleRow(
                        R.drawable.ic_plug,
                        stringResource(R.string.triggers_charger),
                        stringResource(R.string.triggers_charger_sub),
                        charger,
                        { charger = it; Prefs.setChargerAlarm(ctx, it) },
                    )
                    ToggleRow(
                        R.drawable.ic_headset,
                        stringResource(R.string.triggers_earbuds),
                        stringResource(R.string.triggers_earbuds_sub),
                        earbuds,
                        { earbuds = it
                            Prefs.setEarbudsAlarm(ctx, it)
                            // Bluetooth is asked for only when turning on, and
                            // requestBluetoothOnce skips the request if it is not needed.
                            if (it) requestBluetoothOnce() },
                    )
                }

                SectionLabel(stringResource(R.string.contacts_section))
                GlassCard { EmergencyContactsCard(refreshKey) }

                SectionLabel(stringResource(R.string.triggers_auto))
                GlassCard {
                    ToggleRow(
                        R.drawable.ic_headset,
                        stringResource(R.string.triggers_auto_earbuds),
                        stringResource(R.string.triggers_auto_earbuds_sub),
                        autoEarbuds,
                        { autoEarbuds = it
                            Prefs.setAutoArmEarbuds(ctx, it)
                            // Bluetooth is asked for only when turning on, and
                            // requestBluetoothOnce skips the request if it is not needed.
                            if (it) requestBluetoothOnce() },
                    )
                    ToggleRow(
                        R.drawable.ic_bus,
                        stringResource(R.string.triggers_auto_transit),
                        stringResource(R.string.triggers_auto_transit_sub),
                        autoTransit,
                        {
                            autoTransit = it
                            Prefs.setAutoArmTransit(ctx, it)
                            // Example: on Android 10 or later with no activity permission,
                            // switching on saves the pref and requests the permission. The
                            // subscription then starts from requestActivity's callback. Below Q no
                            // branch applies after the first two, so only the pref is saved.
                            when {
                                !it -> TransitRecognition.disable(ctx)
                                // status.activityPermission is the refreshKey snapshot, not a live
                                // check.
                                status.activityPermission -> TransitRecognition.enable(ctx)
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                                    requestActivity()
                            }
                        },
                    )
                    // The warning uses the same conditions as the request branch above. It stays
                    // visible until status is read again after a refresh.
                    if (autoTransit && !status.activityPermission &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ) {
                        PermissionWarning(
                            stringResource(R.string.permission_activity),
                        ) { requestActivity() }
                    }
                }

                // Devices picker — shown when earbuds-triggered arming is in play.
                if (earbuds || autoEarbuds) {
                    GlassCard {
                        // The picker appears only when the status snapshot shows the Bluetooth
                        // permission. Otherwise a warning offers the same request used by the
                        // earbuds toggles.
                        if (status.bluetoothPermission) {
                            DevicePicker()
                        } else {
                            PermissionWarning(
                                stringResource(R.string.permission_bluetooth),
                                onGrant = requestBluetoothOnce,
                            )
                        }
                    }
                }

                SectionLabel(stringResource(R.string.triggers_schedule_section))
                GlassCard { ScheduleCard(refreshKey) }

                SectionLabel(stringResource(R.string.triggers_evidence))
                GlassCard {
                    ToggleRow(
                        R.drawable.ic_camera,
                        stringResource(R.string.emergency_photos),
                        stringResource(R.string.emergency_photos_sub),
                        photos,
                        { photos = it
                            Prefs.setIntruderPhotos(ctx, it)
                            // The camera is requested only when switching on while the permission
                            // is missing. Switching off leaves the permission alone.
                            if (it && !hasCamera) requestCamera() },
                    )
                    if (photos && !hasCamera) {
                        PermissionWarning(
                            stringResource(R.string.permission_camera),
                        ) { requestCamera() }
                    }
                }
    }
}

/**
 * Lets you choose which paired devices may arm the phone.
 */
@Composable
private fun DevicePicker() {
    val ctx = LocalContext.current
    // Paired devices are read once, when the picker first composes, and are not reloaded on later
    // recompositions.
    val paired = remember { BluetoothReceiver.pairedDevices(ctx) }
    // This is the stored trusted set. Each row checks its address against it.
    var trusted by remember { mutableStateOf(Prefs.trustedDevices(ctx)) }
    Column {
        Text(
            stringResource(R.string.devices_title),
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.devices_sub),
            color = Muted,
            fontSize = 13.sp,
        )
    }
    // With nothing paired, only this message shows, and the loop below draws no rows.
    if (paired.isEmpty()) {
        Text(
            stringResource(R.string.devices_none),
            color = Muted,
            fontSize = 13.sp,
        )
    }
    // Each entry is destructured into a display name and an address. Only the address is saved, so
    // two devices with the same name stay distinct.
    paired.forEach { (name, address) ->
        val checked = address in trusted
        // The whole row is the toggle target. It adds or removes this address from trusted and
        // then saves the entire updated collection to Prefs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = {
                        trusted = if (it) trusted + address else trusted - address
                        Prefs.setTrustedDevices(ctx, trusted)
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = null, // the row toggles it
                colors = CheckboxDefaults.colors(
                    checkedColor = Purple,
                    uncheckedColor = Muted,
                    checkmarkColor = TextPrimary,
                ),
            )
            // This is a fixed 8 dp gap between the checkbox and the device name.
            Spacer(Modifier.width(8.dp))
            Text(name, color = TextPrimary, fontSize = 15.sp)
        }
    }
}
