/*
 * Shows the alarm over the lock screen while GuardState.phase is SIREN. It turns the screen on,
 * keeps it on, blocks the back gesture, and closes itself as soon as the phase changes. The UI
 * reads the GuardState flows (phase, alarmTrigger, alert, unlockStopsAlarm) and recomposes when
 * they change. Buttons only call GuardService or the dismiss callback, which the activity builds
 * from the lock state and trigger. AlertStatus chooses one of four alert views in a fixed priority
 * order under the alarm text.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen alarm shown over the lock screen while the siren is on.
 */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods, and older versions use window flags. Both are
        // needed so the activity appears above the keyguard and wakes the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Applied on every API level so the display does not time out while the siren plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The siren must not be dismissible with a back gesture.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is created enabled, so it consumes every back event and the default
            // finish never runs.
            override fun handleOnBackPressed() = Unit
        })

        setContent {
            val phase by GuardState.phase.collectAsState()
            // leave this screen once the siren is over
            LaunchedEffect(phase) {
                // The effect is keyed on phase, so it runs on first composition and again on each
                // change. If the activity opens after the siren has already ended, it finishes at
                // once.
                if (phase != Phase.SIREN) finish()
            }

            // Keeps the alarm from being drawn during the frames before finish() takes effect.
            if (phase == Phase.SIREN) {
                PocketGuardTheme {
                    AlarmScreen({
                        // The flags are read with .value at tap time, not at composition. If
                        // unlockStopsAlarm is false, the app opens whatever the lock state. If it
                        // is true and the device is unlocked during an SOS, the SOS stops. Any
                        // other case, such as a theft alarm on an unlocked device, goes to
                        // requestDismissKeyguard.
                        val km = getSystemService(KeyguardManager::class.java)
                        if (!GuardState.unlockStopsAlarm.value) {
                            // Unlocking doesn't stop the alarm: just open the app.
                            runCatching {
                                // A failed launch is swallowed, and the alarm screen stays up.
                                startActivity(MainActivity.intent(this@AlarmActivity))
                            }
                        } else if (!km.isKeyguardLocked && GuardState.alarmTrigger.value == Trigger.SOS) {
                            // Already unlocked during an SOS: the owner stops it directly.
                            GuardService.ownerStopSos()
                        } else {
                            // Otherwise the keyguard has to be dismissed first.
                            km.requestDismissKeyguard(this@AlarmActivity, null)
                        }
                    })
                }
            }
        }
    }
}

/**
 * State of the alert to the contacts, shown under the alarm text: failure with a retry,
 * the countdown with a way to cancel, a manual send button, or the sent confirmation.
 */
@Composable
private fun AlertStatus(ui: AlertUi) {
    Spacer(Modifier.height(16.dp))
    // Captured during composition because the onClick lambdas below are not composable and cannot
    // read LocalContext.
    val whatsAppContext = LocalContext.current
    // The branches are checked in order. With smsFailed true, the failure view wins even when sent
    // is false, so no countdown is shown.
    when {
        ui.smsFailed -> {
            Text(
                stringResource(R.string.alert_sms_failed),
                color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center
            )
            OutlinedButton(
                onClick = { GuardService.sendAlertsByHand() },
                shape = CircleShape,
                border = BorderStroke(1.dp, Color.White)
            ) {
                Text(stringResource(R.string.alert_send_sms))
            }
        }
        // Before sending, the countdown shows the contact names and seconds left, with a way to
        // cancel.
        !ui.sent -> {
            Text(
                stringResource(R.string.alert_countdown, ui.names, ui.secondsLeft),
                color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center
            )
            TextButton(onClick = { GuardService.cancelAlerts() }) {
                Text(stringResource(R.string.alert_cancel), color = Color.White)
            }
        }
        // Reached only when sent is true. The send button replaces the confirmation text here.
        ui.needsTap -> {
            // Sending has to be started by hand.
            OutlinedButton(
                onClick = { GuardService.sendAlertsByHand() },
                shape = CircleShape,
                border = BorderStroke(1.dp, Color.White)
            ) {
                Text(stringResource(R.string.alert_send_sms))
            }
        }
        else -> {
            Text(
                stringResource(R.string.alert_sent, ui.names),
                color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center
            )
        }
    }
    // Hands the alert text over to WhatsApp; if that can't be opened, falls back to a chooser.
    if (ui.sent) {
        // Shown whenever sent is true, including after the failure branch. A null alertText
        // returns before anything happens. handOverAlerts runs before the launch, so it happens
        // even if both launches fail. Clearing the package lets the chooser list every app that
        // can take the text.
        TextButton(onClick = {
            val text = GuardService.alertText() ?: return@TextButton
            GuardService.handOverAlerts()
            val intent = SosAlerts.whatsAppIntent(text)
            runCatching { whatsAppContext.startActivity(intent) }.onFailure {
                runCatching {
                    whatsAppContext.startActivity(
                        Intent.createChooser(intent.setPackage(null), null)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }) {
            Text(
                stringResource(R.string.alert_whatsapp),
                color = Color.White)
        }
    }
}

@Composable
fun AlarmScreen(onDismiss: () -> Unit) {
    val flash = rememberInfiniteTransition(label = "flash")
    // The background eases between two reds over 400 ms each way. Reverse runs it back instead of
    // jumping, giving an 800 ms flash cycle.
    val bg by flash.animateColor(
        initialValue = Color(0xFFDC2626),
        targetValue = Color(0xFF450A0A),
        animationSpec = infiniteRepeatable(
            animation = tween(400),
            repeatMode = RepeatMode.Reverse
        ),
        label = "background"
    )

    // Scrollable so the content still fits on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Once an SOS trigger has been seen, the screen stays in SOS mode even if the trigger changes.
        val alarmTrigger by GuardState.alarmTrigger.collectAsState()
        // The array is remembered, so it survives recomposition, and writing to it does not itself
        // trigger recomposition. It is set whenever a recomposition sees SOS and is never cleared.
        // For example, a trigger sequence of theft, SOS, theft gives isSos false, true, true.
        val isSos = remember { booleanArrayOf(false) }
            .also { if (alarmTrigger == Trigger.SOS) it[0] = true }.get(0)

        // While this is null, AlertStatus is not shown at all.
        val alert by GuardState.alert.collectAsState()

        Text(if (isSos) "🆘" else "🚨", fontSize = 96.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(if (isSos) R.string.alarm_help else R.string.alarm_stolen),
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 42.sp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(if (isSos) R.string.alarm_help_sub else R.string.alarm_return),
            color = Color.White,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )

        // The recording notice is only shown when the camera permission is granted
        // and the user is unlocked.
        val context = LocalContext.current
        // Remembered without keys, so this is computed once per composition. Granting the camera
        // permission or unlocking the user later does not update the notice.
        val recording = remember {
            context.checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED &&
                context.getSystemService(UserManager::class.java).isUserUnlocked
        }
        // Needs both the latched SOS mode and the check above.
        if (isSos && recording) {
            Spacer(Modifier.height(12.dp))
            Text(
                "● " + stringResource(R.string.alarm_help_recording),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        alert?.let { AlertStatus(it) }

        // Hint to open the app when unlocking doesn't stop the alarm.
        val stopsAlarm by GuardState.unlockStopsAlarm.collectAsState()
        // This is the same flag the activity's dismiss callback reads when deciding to open the
        // app.
        if (!stopsAlarm) {
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.alarm_open_app),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        // The SOS button is only offered while not already in SOS mode.
        if (!isSos) {
            Spacer(Modifier.height(32.dp))
            // Passes a source label to requestSos. Once the trigger becomes SOS, isSos latches and
            // this button disappears.
            Button(
                onClick = { GuardService.requestSos("alarm screen") },
                // Kept out of focus traversal.
                modifier = Modifier.focusProperties { canFocus = false },
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFFB91C1C)
                ),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 20.dp)
            ) {
                Text(stringResource(R.string.alarm_need_help), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The larger gap makes up for the missing SOS button in SOS mode.
        Spacer(Modifier.height(if (isSos) 48.dp else 20.dp))
        // The action comes from the activity: open the app, stop the SOS, or request keyguard
        // dismissal.
        OutlinedButton(
            onClick = onDismiss,
            shape = CircleShape,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.7f)),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 16.dp)
        ) {
            // Only the label changes with isSos. The click always goes to onDismiss.
            Text(
                stringResource(if (isSos) R.string.alarm_cancel_sos else R.string.alarm_owner_unlock),
                fontSize = 17.sp, fontWeight = FontWeight.Medium
            )
        }
    }
}
