/*
 * Builds the SOS keys setup flow as a composable that hands back a callback for starting it.
 * Invoking the callback shows a disclosure dialog. Agreeing either calls SosSetup.openSettings at
 * once or, when SosSetup.restricted returned true, opens a three-step guide dialog. The dialog
 * flags and the current guide step live in saveable state, while the restricted and keys-enabled
 * flags are cached per refreshKey, so the caller must change refreshKey for new values to show.
 * GuideStep draws one row of the guide and colors it from its done and active flags.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

// Returns a callback that shows the SOS keys disclosure. On restricted
// installs the user is then walked through the system's restricted
// settings step by step; otherwise the settings open directly.
@Composable
fun rememberSosKeysSetup(refreshKey: Int): () -> Unit {
    // Captured by the click lambdas below, which pass it to SosSetup and openAppSettings.
    val context = LocalContext.current
    // The three values below use rememberSaveable, so an open dialog and the step reached survive
    // recreation such as a rotation.
    var disclosing by rememberSaveable { mutableStateOf(false) }
    var guiding by rememberSaveable { mutableStateOf(false) }
    var guideStep by rememberSaveable { mutableIntStateOf(1) }
    // Keyed on refreshKey, so this is read once and read again only when refreshKey changes, not
    // on every recomposition.
    val restricted = remember(refreshKey) { SosSetup.restricted(context) }
    // Also keyed on refreshKey, so step 3's check and the guide's auto-close follow this value
    // only after refreshKey changes.
    val keysOn = remember(refreshKey) { SosSetup.keysEnabled(context) }

    // Close the guide once the keys are enabled.
    LaunchedEffect(keysOn) { if (keysOn) guiding = false }

    // Both an outside dismiss and the not-now button only clear the flag; nothing else is opened.
    if (disclosing) {
        AlertDialog(
            onDismissRequest = { disclosing = false },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
            textContentColor = Muted,
            confirmButton = {
                TextButton(onClick = {
                    disclosing = false
                    if (restricted) {
                        // Reset so each new guide starts at step 1, even if an earlier run left
                        // guideStep at 3.
                        guideStep = 1
                        guiding = true
                    } else {
                        // Not restricted: go straight to the settings.
                        SosSetup.openSettings(context)
                    }
                }) { Text(stringResource(R.string.sos_keys_agree)) }
            },
            dismissButton = {
                TextButton(onClick = { disclosing = false }) { Text(stringResource(R.string.disclose_not_now)) }
            },
            title = { Text(stringResource(R.string.sos_keys_disclosure_title)) },
            text = { Text(stringResource(R.string.sos_keys_disclosure)) },
        )
    }
    // Only the agree button sets guiding, and only while restricted is true; the close button, a
    // dismiss and keysOn turning true all clear it.
    if (guiding) {
        AlertDialog(
            onDismissRequest = { guiding = false },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
            textContentColor = Muted,
            confirmButton = {
                TextButton(onClick = { guiding = false }) { Text(stringResource(R.string.action_close)) }
            },
            title = { Text(stringResource(R.string.sos_guide_title)) },
            text = {
                val scroll = rememberScrollState()
                Column(
                    modifier = Modifier.verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.sos_guide_intro))
                    // Example while restricted: with guideStep at 1 this row is active and steps 2
                    // and 3 are not. Tapping here sets guideStep to 2, which marks this row done
                    // and makes step 2 active, then opens the settings.
                    GuideStep(
                        number = 1,
                        title = stringResource(R.string.sos_guide_1),
                        action = stringResource(R.string.action_open),
                        done = !restricted || guideStep > 1,
                        active = restricted && guideStep == 1,
                        onAction = { guideStep = 2; SosSetup.openSettings(context) },
                    )
                    // Done depends only on restricted, so tapping here moves guideStep to 3
                    // without checking this row off; the check appears only after a refreshKey
                    // change brings back restricted as false.
                    GuideStep(
                        number = 2,
                        title = stringResource(R.string.sos_guide_2),
                        action = stringResource(R.string.action_app_info),
                        done = !restricted,
                        active = restricted && guideStep == 2,
                        onAction = { guideStep = 3; openAppSettings(context) },
                    )
                    // This row's action leaves guideStep unchanged, and its check follows keysOn,
                    // which updates only after refreshKey changes; when not restricted, this row
                    // is active at any step.
                    GuideStep(
                        number = 3,
                        title = stringResource(R.string.sos_guide_3),
                        action = stringResource(R.string.action_open),
                        done = keysOn,
                        active = !restricted || guideStep == 3,
                        onAction = { SosSetup.openSettings(context) },
                    )
                }
            },
        )
    }
    // Invoking the returned callback shows the disclosure.
    return { disclosing = true }
}

// One step of the walkthrough; the step number turns into a check once
// the step is done.
@Composable
private fun GuideStep(
    number: Int,
    title: String,
    action: String,
    done: Boolean,
    active: Boolean,
    onAction: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Done takes priority over active, so a finished row uses Green even if it is also the
        // active one.
        val tint = if (done) Green else if (active) Lavender else Muted
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null content description, so the check is not announced by
            // accessibility services.
            if (done) {
                Icon(painterResource(R.drawable.ic_check), contentDescription = null, tint = Green, modifier = Modifier.size(16.dp))
            } else {
                Text(
                    number.toString(),
                    color = if (active) Lavender else Muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take the width left over, which keeps the action pill at the
        // end of the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = if (active) TextPrimary else Muted,
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(8.dp))
        // The handler is passed whatever the flags are; only the tint changes with active.
        PillAction(
            action,
            onClick = onAction,
            tint = if (active) Lavender else Muted,
        )
    }
}
