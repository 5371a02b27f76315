package com.fenvobex.pocketguard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Glow colour for each state; OFF uses a softened purple. */
private val Phase.glow: Color
    get() = if (this == Phase.OFF) Purple.copy(alpha = 0.55f) else color

/**
 * Hosts the onboarding, setup and tabbed main screens, and handles self-targeted arm and lock
 * requests.
 */
class MainActivity : ComponentActivity() {

    /**
     * Incremented on every resume and passed to the setup, home, triggers and settings screens, so
     * each return to the app hands them a new value.
     */
    private val refreshKey = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Prune the history off the main thread.
        Thread { History.prune(applicationContext) }.start()

        // A self-targeted arm request (see intent(arm = true)); anything else is dropped by
        // actions(). A refused arm is reported rather than ignored.
        if (savedInstanceState == null) actions(intent)?.let { action ->
            if (action.getBooleanExtra(EXTRA_ARM, false) && !GuardService.arm(this)) {
                Toast.makeText(this, R.string.main_need_lock, Toast.LENGTH_LONG).show()
            }
        }
        // A self-targeted request to secure the lock arrives the same way.
        if (savedInstanceState == null) handleFixLock(intent)

        if (Prefs.autoArmTransit(this)) TransitRecognition.enable(this)

        val tabExtra = intent?.getStringExtra(EXTRA_TAB)
        val startScreen = when {
            // First launch shows the walkthrough.
            !Prefs.onboarded(this) -> Screen.ONBOARDING
            // A null tabExtra compares unequal here, and the walkthrough takes precedence over
            // this.
            tabExtra.equals("setup", ignoreCase = true) ->
                Screen.SETUP
            else -> Screen.MAIN
        }
        // A missing or unknown name falls back to HOME, and matching ignores case.
        val startTab = Tab.entries.firstOrNull { it.name.equals(tabExtra, ignoreCase = true) } ?: Tab.HOME

        setContent {
            PocketGuardTheme {
                // rememberSaveable keeps the restored screen after recreation; startScreen only
                // applies the first time.
                var screen by rememberSaveable { mutableStateOf(startScreen) }
                var tab by rememberSaveable { mutableStateOf(startTab) }

                // Whether finishing the checklist should arm the guard right after.
                var armAfterSetup by rememberSaveable { mutableStateOf(false) }

                when (screen) {
                    Screen.ONBOARDING -> {
                        // Once onboarded, back closes the walkthrough; before that it can't
                        // be dismissed with back.
                        val onboarded = Prefs.onboarded(this)
                        // On the first run this is disabled, so back falls through to the
                        // activity's default handling.
                        BackHandler(enabled = onboarded) { screen = Screen.MAIN }
                        // firstRun must be read before setOnboarded, or it would always be false
                        // and the checklist would never follow the walkthrough.
                        OnboardingScreen(onFinish = {
                            // On the first run, continue to the checklist if any step is
                            // still open.
                            val firstRun = !Prefs.onboarded(this)
                            Prefs.setOnboarded(this, true)
                            screen = if (firstRun && setupSteps(this).any { !it.done })
                                Screen.SETUP else Screen.MAIN
                        })
                    }

                    Screen.SETUP -> {
                        // Clearing armAfterSetup on every exit means a later checklist visit not
                        // started by an arm tap won't arm.
                        val backOut = {
                            armAfterSetup = false
                            screen = Screen.MAIN
                        }
                        BackHandler { backOut() }
                        GlowBackground(Purple) {
                            SetupScreen(
                                refreshKey = refreshKey.intValue,
                                onSkip = backOut,
                                onDone = {
                                    // Arm when this visit started from an arm tap.
                                    if (armAfterSetup) {
                                        // backOut runs after this, so armAfterSetup is reset
                                        // whether or not arming succeeds.
                                        if (!GuardService.arm(this@MainActivity)) Toast.makeText(
                                            this@MainActivity, R.string.main_need_lock,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    backOut()
                                },
                                onOpenContacts = {
                                    backOut()
                                    tab = Tab.TRIGGERS
                                },
                            )
                        }
                    }

                    Screen.MAIN -> {
                        // Back from any other tab returns to home; on home it exits.
                        BackHandler(enabled = tab != Tab.HOME) { tab = Tab.HOME }
                        MainTabs(
                            tab = tab,
                            onSelect = { tab = it },
                            onOpenGuide = { screen = Screen.ONBOARDING },
                            onOpenSetup = { arming ->
                                armAfterSetup = arming
                                screen = Screen.SETUP
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Enum values can be stored by rememberSaveable, which lets the current screen survive
     * recreation.
     */
    private enum class Screen { ONBOARDING, SETUP, MAIN }

    @Composable
    private fun MainTabs(
        tab: Tab,
        onSelect: (Tab) -> Unit,
        onOpenGuide: () -> Unit,
        onOpenSetup: (arming: Boolean) -> Unit,
    ) {
        // Home's glow follows the guard phase; the other tabs stay purple.
        val phase by GuardState.phase.collectAsState()
        // Read from GuardState.phase, so Home's background recomposes on each phase change.
        GlowBackground(if (tab == Tab.HOME) phase.glow else Purple) {
            when (tab) {
                Tab.HOME -> HomeScreen(
                    refreshKey = refreshKey.intValue,
                    onOpenGuide = onOpenGuide,
                    onOpenSetup = onOpenSetup,
                    onOpenTriggers = { onSelect(Tab.TRIGGERS) },
                )
                Tab.TRIGGERS -> TriggersScreen(refreshKey = refreshKey.intValue)
                Tab.HISTORY -> HistoryScreen()
                Tab.SETTINGS -> SettingsScreen(refresh = refreshKey.intValue,
                    onOpenGuide = onOpenGuide)
            }
            BottomNav(
                selected = tab,
                onSelect = onSelect,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 16.dp),
            )
        }
    }

    /**
     * With SINGLE_TOP and CLEAR_TOP, a self-targeted intent reaching a running instance arrives
     * here instead of onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs its own actions() check, independent of the arm handling below.
        handleFixLock(intent)
        actions(intent)?.let { action ->
            if (action.getBooleanExtra(EXTRA_ARM, false)) {
                // Consume the extra so it isn't acted on again.
                intent.removeExtra(EXTRA_ARM)
                // arm returns false when it refuses; the user is told instead of seeing nothing
                // happen.
                if (!GuardService.arm(this)) {
                    Toast.makeText(this, R.string.main_need_lock, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun handleFixLock(intent: Intent?) {
        val action = actions(intent)
        // Only self-targeted intents not relaunched from history get past actions(), so reopening
        // from recents never secures the lock again.
        if (action == null || !action.getBooleanExtra(EXTRA_FIX_LOCK, false)) return
        // Removed before acting so the same intent object can't trigger this a second time.
        action.removeExtra(EXTRA_FIX_LOCK)
        SetupActions.secureLock(this)
    }

    override fun onResume() {
        super.onResume()
        // A new value reaches the screens that take refreshKey.
        refreshKey.intValue++
        GuardService.refreshForeground()
        ArmScheduler.apply(this)
    }

    companion object {
        /** Extra naming the [Tab] to open. */
        const val EXTRA_TAB = "tab"

        // Boolean extras honoured only on self-targeted intents.
        const val EXTRA_ARM = "arm"
        /**
         * These extras are only read after actions() accepts the intent.
         */
        const val EXTRA_FIX_LOCK = "fix_lock"

        /** Class name that self-targeted intents are addressed to. */
        private val ownerAction = "${MainActivity::class.java.name.substringBeforeLast('.')}.OwnerAction"

        /** Self-targeted intent that opens the app and optionally arms the guard or secures the lock. */
        fun intent(context: Context, arm: Boolean = false, fixLock: Boolean = false) =
            Intent().setClassName(context, ownerAction)
                .putExtra(EXTRA_ARM, arm).putExtra(EXTRA_FIX_LOCK, fixLock)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )

        /** Returns the intent only when it targets [ownerAction] and wasn't relaunched from
         *  history; otherwise null. */
        private fun actions(intent: Intent?): Intent? =
            if (intent?.component?.className == ownerAction &&
                intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0
            ) intent
            else null
    }
}
