/*
 * Builds the home screen from live guard state. It collects the phase, armed time,
 * unlock-stops-alarm flag and History version from state flows. It caches values read from
 * settings, keyed on refreshKey, and builds one tap handler for the power button that opens setup,
 * arms, asks for the device credential or disarms. PowerButton gives each phase its own colours
 * and shrinks when pressed, ArmedFor ticks an elapsed clock from armedAt, and relativeTime phrases
 * the last alarm for its card. The power button, warning lines, SOS card and setup reminder all
 * branch on the same phase and setup values, so a change to one rule usually affects several of
 * them.
 */
package com.fenvobex.pocketguard

import android.app.Activity
import android.app.KeyguardManager
import android.os.SystemClock
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The main screen: the power button, its status, and one-tap actions. */
@Composable
fun HomeScreen(
    refreshKey: Int,
    onOpenGuide: () -> Unit,
    onOpenSetup: (Boolean) -> Unit,
    onOpenTriggers: () -> Unit,
) {
    val context = LocalContext.current
    // The phase drives nearly every branch below, and collectAsState recomposes the screen
    // whenever it changes.
    val phase by GuardState.phase.collectAsState()
    // ArmedFor subtracts this value from SystemClock.elapsedRealtime(), so it is read as
    // elapsed-realtime milliseconds, not wall-clock time.
    val armedAt by GuardState.armedAt.collectAsState()
    val unlockStopsAlarm by GuardState.unlockStopsAlarm.collectAsState()
    // This value is used only as the remember key for lastAlarmAt, so any bump in History reloads
    // the list.
    val historyVersion by History.version.collectAsState()

    // Re-read when the refresh key (and for some, the phase) changes;
    // the last alarm follows History's version.
    val setupRequired = remember(refreshKey, phase) { missingRequired(context) }
    // testMode is keyed on the phase as well as refreshKey, so the Test tag updates when the
    // system arms or disarms.
    val testMode = remember(refreshKey, phase) { Prefs.testMode(context) }
    val graceSeconds = remember(refreshKey) { Prefs.graceSeconds(context) }
    // This is keyed only on refreshKey, so the warning card changes only after the caller bumps
    // that key.
    val needsApproval = remember(refreshKey) { EmergencyContacts.needsReapproval(context) }
    val lastAlarmAt = remember(historyVersion) {
        // Only escalated entries count, and the newest start time wins. With no escalated entries,
        // maxOfOrNull gives null and the card shows the "none" text.
        History.load(context).filter { it.escalated }.maxOfOrNull { it.startedAt }
    }

    // Stopping a ringing alarm may require the device's screen-lock
    // confirmation; a successful confirmation disarms.
    val confirmText = stringResource(R.string.home_confirm_disarm)
    // Three paths share this lambda: a confirmed credential, a null credential intent, and the
    // plain single-tap branch.
    val disarmEverything = { GuardService.disarm(context) }
    // The launcher has to be registered during composition. It cannot be created inside the click
    // handler.
    val unlockLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) disarmEverything()
        // Cancelled: the system stays as it is.
    }
    // The order of the branches matters. With the phase OFF and setupRequired = 2, the first
    // branch opens setup (passing true) and arming is never tried. With setupRequired = 0, the
    // second branch arms.
    val togglePower = {
        when {
            // Setup incomplete: open the setup walkthrough instead of arming.
            phase == Phase.OFF && setupRequired > 0 -> onOpenSetup(true)
            // Arm; a toast explains when arming is refused.
            phase == Phase.OFF -> {
                // arm reports failure by returning false, and only then is the toast shown.
                if (!GuardService.arm(context)) {
                    Toast.makeText(context, R.string.main_need_lock, Toast.LENGTH_LONG).show()
                }
            }
            // Mid-alarm without unlock-to-stop: ask for the device credential.
            phase.isAlarm && !unlockStopsAlarm -> {
                val km = context.getSystemService(KeyguardManager::class.java)
                // The platform returns null here when the device has no secure lock, so the
                // handler then disarms straight away instead of blocking the user.
                val intent = km.createConfirmDeviceCredentialIntent(confirmText, null)
                if (intent != null) unlockLauncher.launch(intent) else disarmEverything()
            }
            // Otherwise a single tap turns the system off.
            else -> disarmEverything()
        }
    }

    HomePage {
        // Top row: status chip on the left, guide on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip always sits at the start of the row. The Test tag follows it only while
            // testMode is true.
            StatusChip(phase)
            if (testMode) {
                Spacer(Modifier.width(8.dp))
                TagPill(stringResource(R.string.settings_test), Amber)
            }
            // The weighted spacer takes up the leftover width, which pushes the guide button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            CircleIconButton(R.drawable.ic_help, stringResource(R.string.main_guide), onOpenGuide)
        }

        // The power button with the particle ring orbiting it.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Box draws its children in order, so the ring is painted first and sits behind the
            // power button.
            ParticleRing(phase, modifier = Modifier.fillMaxSize())
            // The label is not drawn as text. PowerButton sets it as the accessibility
            // description, because its icon has none.
            PowerButton(
                phase = phase,
                label = if (phase == Phase.OFF) stringResource(R.string.main_arm)
                else stringResource(R.string.main_disarm),
                onClick = togglePower,
            )
        }

        // The title and the hint below it both come from resources chosen by the current phase.
        Text(
            text = stringResource(phase.titleRes()),
            color = TextPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(phase.hintRes()),
            color = Muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )

        // Live armed-for timer while the system is on.
        armedAt?.let { since ->
            if (phase != Phase.OFF) {
                // The timer appears only when armedAt is non-null and the phase is not OFF.
                Spacer(Modifier.height(14.dp))
                ArmedFor(since)
            }
        }

        // Mid-alarm, remind that the screen lock is needed to stop it.
        if (phase.isAlarm && !unlockStopsAlarm) {
            Spacer(Modifier.height(10.dp))
            // This uses the same condition as the credential branch of togglePower, so the hint
            // shows exactly when a tap would ask for the screen lock.
            Text(
                text = stringResource(R.string.home_confirm_to_stop),
                color = Amber,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(24.dp))

        // Two glass stat cards.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With graceSeconds = 0 the card reads "none". With 30 it shows the seconds string
            // formatted with 30.
            StatCard(
                icon = R.drawable.ic_timer,
                label = stringResource(R.string.home_unlock_time),
                value = if (graceSeconds == 0) stringResource(R.string.home_unlock_none)
                else stringResource(R.string.home_seconds, graceSeconds),
                modifier = Modifier.weight(1f),
            )
            // lastAlarmAt is epoch time from History, and relativeTime compares it with
            // System.currentTimeMillis().
            StatCard(
                icon = R.drawable.ic_history,
                label = stringResource(R.string.home_last_alarm),
                value = lastAlarmAt?.let { relativeTime(it) }
                    ?: stringResource(R.string.home_last_alarm_none),
                modifier = Modifier.weight(1f),
            )
        }

        // Manual SOS while armed but not alarming.
        if (phase != Phase.OFF && !phase.isAlarm) {
            Spacer(Modifier.height(12.dp))
            // The "app" argument is passed to requestSos along with the request.
            GlassCard(onClick = { GuardService.requestSos("app") }) {
                SettingRow(
                    icon = R.drawable.ic_sos,
                    title = stringResource(R.string.home_sos),
                    value = stringResource(R.string.home_sos_sub),
                    tint = Red,
                )
            }
        }

        // Schedule summary card.
        HomeScheduleCard(refreshKey)

        // Tapping this card goes to the triggers screen rather than setup.
        if (needsApproval) {
            Spacer(Modifier.height(12.dp))
            GlassCard(onClick = onOpenTriggers) {
                SettingRow(
                    icon = R.drawable.ic_warning,
                    title = stringResource(R.string.home_alerts_off),
                    value = stringResource(R.string.home_alerts_off_sub),
                    tint = Red,
                )
            }
        }

        // Reminder to finish first-time setup.
        if (setupRequired > 0) {
            Spacer(Modifier.height(12.dp))
            // The power button opens setup with true, while this reminder card passes false.
            GlassCard(onClick = { onOpenSetup(false) }) {
                // setupRequired is also passed as the format argument for the "left" text, so it
                // reflects the same count that controls whether this card appears.
                SettingRow(
                    icon = R.drawable.ic_warning,
                    title = stringResource(R.string.home_setup_title),
                    value = stringResource(R.string.home_setup_left, setupRequired),
                    tint = Amber,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_chevron),
                        contentDescription = null,
                        tint = Muted,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/** The power button — the screen's centrepiece. */
@Composable
private fun PowerButton(phase: Phase, label: String, onClick: () -> Unit) {
    // One interaction source feeds both clickable and the pressed state, so the scale follows real
    // touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The button shrinks to 93% while held. With indication set to null, this scale is the only
    // press feedback.
    val scale by animateFloatAsState(if (pressed) 0.93f else 1f, label = "press")

    // OFF uses the card colour. WARNING and SIREN use the phase's own colour. Every other phase
    // uses Lavender. Each change animates over 500 ms.
    val top by animateColorAsState(
        when (phase) {
            Phase.OFF -> CardColor
            Phase.WARNING, Phase.SIREN -> phase.color
            else -> Lavender
        },
        animationSpec = tween(500),
        label = "powerTop",
    )
    // The bottom stop follows the same phase split as the top: near-black when OFF, the phase
    // colour at 75% opacity while alarming, and Purple otherwise.
    val bottom by animateColorAsState(
        when (phase) {
            Phase.OFF -> Color(0xFF1A1A1C)
            Phase.WARNING, Phase.SIREN -> phase.color.copy(alpha = 0.75f)
            else -> Purple
        },
        animationSpec = tween(500),
        label = "powerBottom",
    )

    Box(
        modifier = Modifier
            .size(132.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(top, bottom)))
            .border(1.dp, Color.White.copy(alpha = if (phase == Phase.OFF) 0.08f else 0.28f), CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_power),
            contentDescription = null,
            tint = if (phase == Phase.OFF) Lavender else Color.White,
            modifier = Modifier.size(52.dp),
        )
    }
}

/** Live "armed for 01:23" pill — ticks once a second via elapsed realtime. */
@Composable
private fun ArmedFor(armedAt: Long) {
    // Starting from the current time means the first frame shows a correct value before the loop's
    // first tick.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The effect is keyed on armedAt, so arming again restarts the loop. The loop is cancelled
    // when the pill leaves composition.
    LaunchedEffect(armedAt) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // coerceAtLeast(0) keeps the clock at zero if armedAt lies slightly ahead of now.
    val seconds = ((now.longValue - armedAt) / 1000).coerceAtLeast(0)
    // The hour field appears only from one hour up. For example, 3725 s becomes "1:02:05" and 83 s
    // becomes "01:23".
    val clock = if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(CardColor)
            .border(1.dp, CardBorder, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_shield),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Lavender,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.home_armed_for, clock),
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** "5 minutes ago" for the last-alarm stat card. */
private fun relativeTime(timestamp: Long): String =
    DateUtils.getRelativeTimeSpanString(
        timestamp,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE,
    ).toString()
