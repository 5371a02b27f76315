/*
 * Builds an ordered checklist of setup steps from the current SetupStatus, the device make and the
 * app preferences, and renders it as a Compose screen. setupSteps is the single source for the
 * list: missingRequired counts its open required entries, and SetupScreen rebuilds it whenever the
 * caller's refreshKey or a local version counter changes. A tap on a step is routed by its id in
 * onStep to a permission launcher, a permission request with a disclosure shown first, a
 * SetupActions call or the contacts callback. The first open required step, or else the first open
 * optional one, becomes the primary button.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Brands whose skins hide the centre behind "autostart" prompts that
 *  no API can read — so "opened" is remembered, never "enabled". */
private val autostartBrands = setOf(
    "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus",
    "vivo", "iqoo", "huawei", "honor", "infinix", "tecno", "itel",
)

/**
 * Matching either the manufacturer or the brand is enough, so a device that reports one listed
 * name in one field and another in the other still qualifies; lowercasing makes the match
 * case-insensitive.
 */
fun needsAutostart(): Boolean =
    Build.MANUFACTURER.lowercase() in autostartBrands ||
            Build.BRAND.lowercase() in autostartBrands

/**
 * status defaults to a fresh SetupStatus.read, so each call without one re-reads device state;
 * list order is display order and decides which step is offered next.
 */
fun setupSteps(
    context: Context,
    status: SetupStatus = SetupStatus.read(context)
): List<SetupStep> {
    // The three base steps are always present and required, with their done flags taken straight
    // from status.
    val steps = mutableListOf(
        SetupStep(
            "lock", R.drawable.ic_lock, R.string.ready_lock,
            R.string.ready_lock_why, true, status.secureLock
        ),
        SetupStep(
            "notifications", R.drawable.ic_bell, R.string.ready_notifications,
            R.string.ready_notifications_why, true, status.notifications
        ),
        SetupStep(
            "battery", R.drawable.ic_battery, R.string.ready_battery,
            R.string.ready_battery_why, true, status.battery
        )
    )
    // After a failed lock check, lock_delay goes in at index 1, right after lock and ahead of
    // notifications in the required sequence; its done is fixed false, so it stays open until a
    // later read no longer reports FAILED.
    if (status.lockCheck == Prefs.LockCheck.FAILED) {
        steps.add(
            1, SetupStep(
                id = "lock_delay",
                icon = R.drawable.ic_timer,
                title = R.string.ready_lock_delay,
                why = R.string.ready_lock_delay_why,
                required = true,
                done = false
            )
        )
    }
    // The full-screen intent step only applies from API 34.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) steps.add(
        SetupStep(
            "full_screen",
            R.drawable.ic_shield,
            R.string.ready_full_screen,
            R.string.ready_full_screen_why,
            true,
            status.fullScreen
        )
    )
    // Enablement cannot be detected, so done reflects only whether the autostart page was opened,
    // which onStep records before launching it.
    if (needsAutostart()) steps.add(
        SetupStep(
            "autostart", R.drawable.ic_bolt, R.string.ready_autostart,
            R.string.ready_autostart_why, true, Prefs.autostartOpened(context)
        )
    )
    // The optional camera step appears only while intruder photos are on, and its done is a live
    // CAMERA permission check.
    if (Prefs.intruderPhotos(context)) steps.add(
        SetupStep(
            "camera", R.drawable.ic_camera, R.string.ready_camera,
            R.string.ready_camera_why, false, granted(context, Manifest.permission.CAMERA)
        )
    )
    // Both SOS steps appear together when SOS buttons are on.
    if (Prefs.sosButtons(context)) {
        steps.add(
            SetupStep(
                id = "sos_keys",
                icon = R.drawable.ic_vibration,
                title = R.string.ready_sos_keys,
                why = R.string.ready_sos_keys_why,
                required = false,
                done = SosSetup.keysEnabled(context)
            )
        )
        // Done only when CAMERA and RECORD_AUDIO are both granted; either one alone leaves the
        // step open.
        steps.add(
            SetupStep(
                id = "sos_record",
                icon = R.drawable.ic_camera,
                title = R.string.ready_sos_record,
                why = R.string.ready_sos_record_why,
                required = false,
                done = granted(context, Manifest.permission.CAMERA) &&
                        granted(context, Manifest.permission.RECORD_AUDIO)
            )
        )
    }
    // The contacts step is always added and is optional.
    steps.add(
        SetupStep(
            "contacts", R.drawable.ic_bell, R.string.ready_contacts,
            R.string.ready_contacts_why, false, EmergencyContacts.approved(context)
        )
    )
    // The do-not-disturb step is listed only below API 35.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        steps.add(
            SetupStep(
                "dnd", R.drawable.ic_moon, R.string.ready_dnd,
                R.string.ready_dnd_why, false, status.doNotDisturb
            )
        )
    }
    return steps
}

private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Rebuilds the whole list with a fresh status read and counts only required steps. For example,
 * lock done but notifications and battery open gives 2; optional steps never add to the count.
 */
fun missingRequired(context: Context): Int =
    setupSteps(context).count { it.required && !it.done }

/**
 * Checklist of setup steps, with the next open step offered as the main action.
 */
@Composable
fun SetupScreen(
    refreshKey: Int,
    onDone: () -> Unit,
    onSkip: () -> Unit,
    onOpenContacts: () -> Unit
) {
    val context = LocalContext.current
    // Bumped after each permission result. It serves only as a remember key that forces setupSteps
    // to run again.
    var version by remember { mutableIntStateOf(0) }

    // Re-read whenever the caller's refresh key or a permission result changes.
    val steps = remember(refreshKey, version) { setupSteps(context) }

    // The result is true when granted; a denial opens settings instead, and either way the list is
    // re-read.
    val askNotification = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // When the prompt is denied, settings is the only way left.
        if (!it) SetupActions.notifications(context)
        version++
    }

    // Each camera-dependent step shows its own disclosure before the
    // system prompt; either result re-reads the steps.
    val requestIntruderCamera = rememberDisclosedPermission(
        disclosure = R.string.disclose_camera,
        permissions = arrayOf(Manifest.permission.CAMERA)
    ) { version++ }
    // Requests both permissions together, matching the two-permission check behind sos_record's
    // done flag.
    val requestSosRecording = rememberDisclosedPermission(
        disclosure = R.string.disclose_sos_record,
        permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    ) {
        version++
        // The foreground notification depends on the record permissions.
        GuardService.refreshForeground()
    }
    val enableSosKeys = rememberSosKeysSetup(refreshKey)

    // Dispatches on step.id, which must match the ids written in setupSteps; an unmatched id does
    // nothing. The branches that open settings pages do not bump version, so their changes appear
    // only when refreshKey changes.
    fun onStep(step: SetupStep) {
        when (step.id) {
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
                // the settings page is the route.
                askNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                SetupActions.notifications(context)
            }

            "camera" -> requestIntruderCamera()
            "sos_keys" -> enableSosKeys()
            "sos_record" -> requestSosRecording()
            "lock" -> SetupActions.secureLock(context)
            "lock_delay" -> SetupActions.secureLock(context)
            "battery" -> SetupActions.battery(context)
            "full_screen" -> SetupActions.fullScreen(context)
            "contacts" -> onOpenContacts()
            "dnd" -> SetupActions.doNotDisturb(context)
            "autostart" -> {
                // Only opening the page can be recorded; it is not proof
                // of enablement.
                Prefs.setAutostartOpened(context)
                SetupActions.autostart(context)
            }
        }
    }

    // The required count is taken over the full list, including lock_delay when it is present.
    val requiredSteps = steps.filter { it.required }
    val requiredDone = requiredSteps.count { it.done }
    // Also true when no required step exists, since 0 == 0; it can be true while optional steps
    // are still open.
    val complete = requiredDone == requiredSteps.size
    // The required sequence comes first, then any open optional step.
    val next = steps.firstOrNull { it.required && !it.done }
        ?: steps.firstOrNull { !it.done }

    // The subtitle shows required progress, for example 3 of 5 when two required steps are still
    // open.
    TabPage(
        title = stringResource(R.string.ready_title),
        subtitle = stringResource(R.string.ready_progress, requiredDone, requiredSteps.size)
    ) {
        GlassCard {
            // Only the row that matches next is highlighted; comparison uses SetupStep equality.
            steps.forEach { step ->
                StepRow(step, step == next) { onStep(step) }
            }
        }

        Text(
            stringResource(R.string.ready_note),
            color = Muted,
            fontSize = 13.sp
        )

        // next is null only when every step, optional ones included, is done, and then the sole
        // button finishes.
        if (next != null) PrimaryButton(
            text = stringResource(R.string.ready_do, stringResource(next.title)),
            onClick = { onStep(next) }
        )
        else PrimaryButton(stringResource(R.string.ready_done), onDone)

        // The secondary button shows only while some step is open. If only optional steps remain
        // (complete) it finishes; otherwise it skips for later.
        if (next != null) TextButton(
            onClick = if (complete) onDone else onSkip,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = stringResource(
                    if (complete) R.string.ready_done
                    else R.string.ready_later
                ),
                color = if (complete) Lavender else Muted,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Renders one row, with a check badge for done steps and an allow pill otherwise.
 */
@Composable
private fun StepRow(step: SetupStep, isNext: Boolean, onClick: () -> Unit) {
    // Done is green, the next required step lavender, other required
    // steps amber, optional ones muted.
    val tint = when {
        step.done -> Green
        // An optional step that is next fails this branch and falls through to Muted.
        step.required && isNext -> Lavender
        step.required -> Amber
        else -> Muted
    }
    SettingRow(
        icon = step.icon,
        title = stringResource(step.title),
        value = stringResource(step.why),
        tint = tint
    ) {
        // Done steps get the green check badge and no action, so a completed row cannot be tapped
        // again.
        if (step.done) Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Green.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) { Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp), tint = Green) }
        else Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // Required steps get a lavender pill, and optional ones a muted pill with an optional
            // label beneath it.
            PillAction(stringResource(R.string.action_allow), onClick, if (step.required) Lavender else Muted)
            if (!step.required) Text(
                stringResource(R.string.ready_optional),
                modifier = Modifier.padding(top = 4.dp),
                color = Muted,
                fontSize = 11.sp
            )
        }
    }
}
