/*
 * Builds the settings tab as a column of labelled glass cards: test mode, optional online account
 * controls, a setup checklist, a live sensor readout, the detection log, an optional language
 * picker, help links and numbered test steps. SettingsScreen uses its refresh counter as a reload
 * key, so bumping it re-reads setup status and test mode from storage. Each card reads and writes
 * its own state through Prefs, Backend, DetectionLog, Language, SetupActions or SensorManager.
 * Account deletion runs on a worker thread and posts its outcome back to the main looper. Sensor
 * listeners are registered only while the sensor card is in composition.
 */
package com.fenvobex.pocketguard

import android.hardware.Sensor
import android.hardware.SensorManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// ───────────────────────────── settings tab ─────────────────────────────

/** Public privacy policy page. */
const val PRIVACY_POLICY_URL = "https://policy-site.example/privacy.html"

/**
 * The online and language sections are decided during composition. They appear only while
 * Backend.configured and Language.supported return true.
 */
@Composable
fun SettingsScreen(refresh: Int, onOpenGuide: () -> Unit) {
    val context = LocalContext.current
    // Re-read setup status and test mode whenever refresh changes.
    val status = remember(refresh) { SetupStatus.read(context) }
    // A new MutableState, seeded from Prefs, is created for each refresh value and handed to
    // TestModeContent. Any value held in it is replaced by the stored one on the next refresh.
    val testMode = remember(refresh) { mutableStateOf(Prefs.testMode(context)) }
    TabPage(title = stringResource(R.string.settings_title)) {
        SectionLabel(stringResource(R.string.settings_alarm))
        GlassCard {
            // with makes the TestModeContent instance the receiver, so invoke() calls that
            // instance's own invoke inside the card's content.
            with(TestModeContent(testMode, context)) { invoke() }
        }
        if (Backend.configured(context)) {
            SectionLabel(stringResource(R.string.online_title))
            OnlineSettings()
        }
        SectionLabel(stringResource(R.string.setup_title))
        SetupChecklist(status)
        SectionLabel(stringResource(R.string.sensor_title))
        SensorCheck()
        SectionLabel(stringResource(R.string.log_title))
        DetectionLogCard()
        if (Language.supported) {
            SectionLabel(stringResource(R.string.language_title))
            LanguagePicker()
        }
        SectionLabel(stringResource(R.string.settings_help))
        GlassCard {
            with(SettingsLinksContent(onOpenGuide, context)) { invoke() }
        }
        HowToTest()
    }
}

/** Online account settings: live location and account deletion. */
@Composable
private fun OnlineSettings() {
    val context = LocalContext.current
    val liveGps = remember { mutableStateOf(Prefs.liveLocation(context)) }
    // rememberSaveable keeps the confirmation dialog open across configuration changes such as
    // rotation. The other flags use plain remember and start over.
    val confirmDelete = rememberSaveable { mutableStateOf(false) }
    // null = nothing to show; otherwise the string resource of the deletion outcome.
    val deleteResult = remember { mutableStateOf<Int?>(null) }
    // deleting is true from the moment the delete is confirmed until the worker's outcome is
    // posted. It is handed to OnlineSettingsContent together with the other states.
    val deleting = remember { mutableStateOf(false) }
    GlassCard {
        with(OnlineSettingsContent(context, confirmDelete, liveGps, deleteResult, deleting)) { invoke() }
    }
    // The dialog shows while confirmDelete is true. Dismissing it or pressing Cancel only clears
    // the flag, so no deletion starts.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    deleting.value = true
                    val appContext = context.applicationContext
                    Thread {
                        // deleteAccount returns its outcome synchronously, so it runs off the main
                        // thread. It gets the application context, which is not tied to this
                        // screen's lifecycle.
                        val ok = Backend.deleteAccount(appContext)
                        // The state writes are posted to the main looper so Compose state changes
                        // on the UI thread. deleting is cleared in the same post that sets the
                        // result resource.
                        Handler(Looper.getMainLooper()).post {
                            deleting.value = false
                            deleteResult.value = if (ok) R.string.online_deleted
                            else R.string.online_delete_failed
                        }
                    }.start()
                }) {
                    Text(stringResource(R.string.online_delete_action), color = Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = Muted)
                }
            },
            title = { Text(stringResource(R.string.online_delete)) },
            text = { Text(stringResource(R.string.online_delete_confirm)) },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
            textContentColor = Muted,
        )
    }
}

/** Unlock grace delay in seconds (0–15), stored in Prefs. */
@Composable
internal fun UnlockDelay() {
    val context = LocalContext.current
    // The value is seeded from Prefs once, when the row enters composition. After that the slider
    // drives it, and each change is written straight back to Prefs.
    var seconds by remember { mutableIntStateOf(Prefs.graceSeconds(context)) }
    val unlockTitle = stringResource(R.string.settings_delay)
    // Zero gets its own wording instead of a seconds count, in the row value, the pill and the
    // warning below.
    val unlockValue = if (seconds == 0) {
        stringResource(R.string.settings_grace_none)
    } else {
        stringResource(R.string.settings_grace, seconds)
    }
    SettingRow(
        icon = R.drawable.ic_timer,
        title = unlockTitle,
        value = unlockValue,
    ) {
        TagPill(
            if (seconds == 0) stringResource(R.string.home_unlock_none)
            else stringResource(R.string.home_seconds, seconds),
            if (seconds == 0) Amber else Lavender,
        )
    }
    // A range of 0 to 15 with steps = 14 gives 16 stops, one per whole second, because steps
    // counts only the ticks between the two ends. roundToInt snaps in-between values, so 7.6
    // becomes 8. Prefs is written on every onValueChange, so a drag stores each value it passes.
    Slider(
        value = seconds.toFloat(),
        onValueChange = {
            seconds = it.roundToInt()
            Prefs.setGraceSeconds(context, seconds)
        },
        valueRange = 0f..15f,
        steps = 14,
        colors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = Purple,
            activeTickColor = Color.White.copy(alpha = 0.35f),
            inactiveTrackColor = Track,
            inactiveTickColor = Muted.copy(alpha = 0.35f),
        ),
    )
    // The amber warning appears only while no grace delay is set.
    if (seconds == 0) {
        Text(
            text = stringResource(R.string.settings_grace_none_warning),
            color = Amber,
            fontSize = 13.sp,
        )
    }
}

/**
 * Each row pairs a SetupStatus flag with a SetupActions call run from the row's pill. The
 * proximity row has no action, so it shows only a check or warning icon. Three rows all call
 * SetupActions.secureLock.
 */
@Composable
private fun SetupChecklist(status: SetupStatus) {
    val context = LocalContext.current
    GlassCard {
        CheckRow(
            icon = R.drawable.ic_pocket,
            title = stringResource(R.string.setup_proximity),
            ok = status.proximity,
        )
        CheckRow(
            icon = R.drawable.ic_bell,
            title = stringResource(R.string.setup_notifications),
            ok = status.notifications,
            fix = { SetupActions.notifications(context) },
        )
        CheckRow(
            icon = R.drawable.ic_battery,
            title = stringResource(R.string.setup_battery),
            ok = status.battery,
            fix = { SetupActions.battery(context) },
        )
        CheckRow(
            icon = R.drawable.ic_shield,
            title = stringResource(R.string.setup_full_screen),
            ok = status.fullScreen,
            fix = { SetupActions.fullScreen(context) },
        )
        CheckRow(
            icon = R.drawable.ic_lock,
            title = stringResource(R.string.setup_lock),
            ok = status.secureLock,
            fix = { SetupActions.secureLock(context) },
        )
        // Instant-lock check result; an untested check shows as neutral.
        val lockCheckOk: Boolean? = when (status.lockCheck) {
            Prefs.LockCheck.PASSED -> true
            Prefs.LockCheck.FAILED -> false
            Prefs.LockCheck.UNTESTED -> null
        }
        // The detail shows the untested wording until a lock check has recorded PASSED or FAILED.
        val instantLockDetail = stringResource(
            if (status.lockCheck == Prefs.LockCheck.UNTESTED) R.string.setup_lock_instant_untested
            else R.string.setup_lock_instant_hint,
        )
        // alwaysFixable keeps the pill visible even after PASSED, so secureLock can still be
        // invoked. An untested result gives the neutral Lavender tone.
        CheckRow(
            icon = R.drawable.ic_lock,
            title = stringResource(R.string.setup_lock_instant),
            ok = lockCheckOk,
            detail = instantLockDetail,
            alwaysFixable = true,
            fix = { SetupActions.secureLock(context) },
        )
        // ok is null because no status is read for this row. The row stays neutral, and its Open
        // pill always shows since fix is set and ok is not true.
        CheckRow(
            icon = R.drawable.ic_power,
            title = stringResource(R.string.setup_power_off_password),
            ok = null,
            fixLabel = stringResource(R.string.action_open),
            fix = { SetupActions.secureLock(context) },
        )
        // The Do Not Disturb row is only shown below Android 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // VANILLA_ICE_CREAM is API level 35, so this row appears only on API 34 and below.
            CheckRow(
                icon = R.drawable.ic_bell,
                title = stringResource(R.string.setup_dnd),
                ok = status.doNotDisturb,
                fix = { SetupActions.doNotDisturb(context) },
            )
        }
        // Like the power-off row, there is no status, so the neutral tone and an always-visible
        // Open pill are used.
        CheckRow(
            icon = R.drawable.ic_bolt,
            title = stringResource(R.string.setup_autostart),
            ok = null,
            fixLabel = stringResource(R.string.action_open),
            fix = { SetupActions.autostart(context) },
        )
        Text(
            text = stringResource(R.string.setup_smart_lock),
            color = Muted,
            fontSize = 13.sp,
        )
    }
}

/**
 * A tri-state ok sets the tone: true is Green, false is Amber, null is Lavender. The default
 * fixLabel comes from stringResource at each call that omits it, which is allowed because CheckRow
 * is composable.
 */
@Composable
private fun CheckRow(
    icon: Int,
    title: String,
    ok: Boolean?,
    detail: String? = null,
    fixLabel: String = stringResource(R.string.action_fix),
    alwaysFixable: Boolean = false,
    fix: (() -> Unit)? = null,
) {
    val tone = when (ok) {
        true -> Green
        false -> Amber
        null -> Lavender
    }
    SettingRow(
        icon = icon,
        title = title,
        value = detail,
        tint = tone,
    ) {
        when {
            // The pill wins over the status icons. For example, ok=true without alwaysFixable
            // shows the check icon, and ok=null with no fix shows nothing at all. The pill is
            // Amber only for false and Lavender otherwise.
            fix != null && (ok != true || alwaysFixable) -> {
                // Fix action while not OK, or always when the row stays fixable.
                PillAction(fixLabel, fix, if (ok == false) Amber else Lavender)
            }
            ok == true -> {
                StatusIcon(R.drawable.ic_check, Green)
            }
            ok == false -> {
                StatusIcon(R.drawable.ic_warning, Amber)
            }
        }
    }
}

@Composable
private fun StatusIcon(icon: Int, color: Color) {
    // A 30dp circle of the colour at 16% alpha sits behind an 18dp icon tinted with the full
    // colour. contentDescription is null, so the icon is not announced by accessibility services.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = .16f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color,
        )
    }
}

/** Language choices shown as wrapping pills. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LanguagePicker() {
    val context = LocalContext.current
    // remember has no key, so the current language is read once on entering composition, not on
    // each recomposition.
    val current = remember { Language.current(context) }
    GlassCard {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Same receiver pattern as the other content objects, placed inside a FlowRow so the
            // pills wrap onto new lines with 8dp gaps.
            with(LanguagePickerContent(current, context)) { invoke() }
        }
    }
}

@Composable
private fun HowToTest() {
    GlassCard {
        Text(stringResource(R.string.test_title), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The ten step resources are kept in a fixed order. The shown number is index + 1, so
        // test_1 appears as 1.
        listOf(
            R.string.test_1, R.string.test_2, R.string.test_3, R.string.test_4, R.string.test_5,
            R.string.test_6, R.string.test_7, R.string.test_8, R.string.test_9, R.string.test_10,
        ).forEachIndexed { i, step -> TestStep(i + 1, step) }
    }
}

@Composable
private fun TestStep(number: Int, @StringRes labelRes: Int) {
    // Top alignment keeps the number badge level with the first line when the step text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(Purple.copy(alpha = .22f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = Lavender,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the badge and spacer, so long steps wrap
        // instead of overflowing.
        Text(
            text = stringResource(labelRes),
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * The detection log, with actions to copy it to the clipboard or clear it.
 */
@Composable
private fun DetectionLogCard() {
    val context = LocalContext.current
    // collectAsState subscribes to DetectionLog.version. Each new value triggers recomposition and
    // changes the key of the remember below.
    val version = DetectionLog.version.collectAsState().value
    // Re-read when the log version changes; show at most 80 entries.
    val entries = remember(version) { DetectionLog.snapshot().take(80) }
    // Resolved during composition because stringResource is composable and cannot run inside the
    // click lambda.
    val copiedToast = stringResource(R.string.log_copied)
    GlassCard {
        Text(
            text = stringResource(R.string.log_sub),
            color = Muted,
            fontSize = 13.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PillAction(stringResource(R.string.log_copy), {
                // The clipboard gets the full DetectionLog.asText(), not just the entries shown
                // here.
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Pocket Guard log", DetectionLog.asText()))
                Toast.makeText(context, copiedToast, Toast.LENGTH_SHORT).show()
            })
            // The shown list updates only when DetectionLog.version emits a new value.
            PillAction(stringResource(R.string.log_clear), { DetectionLog.clear() }, Muted)
        }
        if (entries.isEmpty()) {
            Text(
                text = stringResource(R.string.log_empty),
                color = Muted,
                fontSize = 13.sp,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                entries.forEach { entry ->
                    Row {
                        // The time is set in a monospace font so the entry texts start at the same
                        // offset on every row.
                        Text(
                            text = DetectionLog.time(entry),
                            color = Muted,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = entry.text,
                            modifier = Modifier.weight(1f),
                            color = TextPrimary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Live readout of the proximity, light and motion sensors, plus whether the proximity
 * sensor is a wake-up sensor.
 */
@Composable
private fun SensorCheck() {
    val context = LocalContext.current
    val coveredLabel = stringResource(R.string.sensor_covered)
    val uncoveredLabel = stringResource(R.string.sensor_uncovered)
    // pair(covered, rawDistance)
    val reading = remember { mutableStateOf<Pair<Boolean, Float>?>(null) }
    // Illuminance is shown in whole lux. It stays null, shown as a dash, until the first light
    // reading arrives.
    val light = remember { mutableStateOf<Int?>(null) }
    // Starts at 0, so the motion line shows 0.0 m/s² before any motion data arrives.
    val motion = remember { mutableFloatStateOf(0f) }
    val sensorManager = remember { context.getSystemService(SensorManager::class.java) }
    val proximity: Sensor? = remember {
        // Passing true asks for the wake-up variant first. The fallback takes the default
        // proximity sensor, and the result is null when the device has neither.
        sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY, true)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }
    // Keyed on Unit, the effect registers once per entry into composition. A single listener
    // serves all sensors, so the one unregisterListener call in onDispose detaches every
    // registration.
    DisposableEffect(Unit) {
        val listener = SensorListener(reading, light, motion)
        // Missing sensors are skipped, and their readings keep their initial null or 0 values.
        proximity?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL) }
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // Prefer linear acceleration, fall back to the raw accelerometer.
        (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            ?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        onDispose { sensorManager.unregisterListener(listener) }
    }
    val state = reading.value
    // isCovered is false both when no reading exists and when the sensor reports uncovered.
    val isCovered = state?.first == true
    GlassCard {
        Text(
            text = stringResource(R.string.sensor_sub),
            color = Muted,
            fontSize = 13.sp,
        )
        SensorLine(
            icon = R.drawable.ic_pocket,
            labelRes = R.string.sensor_proximity,
            value = when {
                // Cases are checked in order: a missing sensor, then no reading yet, then the
                // label plus the raw distance. A covered reading of 0.0 shows as the covered label
                // followed by two spaces and (0.0).
                proximity == null -> stringResource(R.string.sensor_not_found)
                state == null -> stringResource(R.string.sensor_no_reading)
                else -> (if (state.first) coveredLabel else uncoveredLabel) + "  (${state.second})"
            },
            highlight = isCovered,
        )
        SensorLine(
            icon = R.drawable.ic_moon,
            labelRes = R.string.sensor_screen_off,
            value = when {
                proximity == null -> "—"
                // This uses the flag of whichever sensor the lookup above returned. The
                // non-wake-up case gets the hedged wording.
                proximity.isWakeUpSensor -> stringResource(R.string.sensor_wake_yes)
                else -> stringResource(R.string.sensor_wake_maybe)
            },
        )
        SensorLine(
            icon = R.drawable.ic_sun,
            labelRes = R.string.sensor_light,
            value = light.value?.let { "$it lux" } ?: "—",
        )
        SensorLine(
            icon = R.drawable.ic_vibration,
            labelRes = R.string.sensor_motion,
            value = "%.1f m/s²".format(motion.floatValue),
        )
    }
}

/**
 * The label and value each take weight(1f), so they split the width left after the badge and
 * spacers equally, with the value right-aligned. highlight switches the badge to Purple and the
 * value to Lavender.
 */
@Composable
private fun SensorLine(
    icon: Int,
    @StringRes labelRes: Int,
    value: String,
    highlight: Boolean = false,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, if (highlight) Purple else Muted, 34.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = stringResource(labelRes),
            modifier = Modifier.weight(1f),
            color = Muted,
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = if (highlight) Lavender else TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}
