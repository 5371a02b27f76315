package com.fenvobex.pocketguard

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * Full-screen alarm shown over the lock screen while the siren is on.
 */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases get the same
        // effect from the deprecated window flags.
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
        // The screen stays on for as long as this activity is shown, not only during the siren.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The siren must not be dismissible with a back gesture.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is registered as enabled and does nothing, so back gestures never reach
            // the default finish.
            override fun handleOnBackPressed() = Unit
        })

        setContent {
            val phase by GuardState.phase.collectAsState()
            // leave this screen once the siren is over
            LaunchedEffect(phase) {
                // The effect reruns on every phase change, so any later phase other than SIREN
                // closes the screen.
                if (phase != Phase.SIREN) finish()
            }

            // Nothing is drawn once the phase has moved on, even in the frame before finish takes
            // effect.
            if (phase == Phase.SIREN) {
                PocketGuardTheme {
                    AlarmScreen({
                        val km = getSystemService(KeyguardManager::class.java)
                        // The unlock setting is checked first. An unlocked keyguard only stops an
                        // SOS directly, and every other case asks the system to dismiss the
                        // keyguard.
                        if (!GuardState.unlockStopsAlarm.value) {
                            // Unlocking doesn't stop the alarm: just open the app.
                            runCatching {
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
