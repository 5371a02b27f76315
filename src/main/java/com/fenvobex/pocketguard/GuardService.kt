/*
 * Runs as a started foreground service while the guard is armed. Sensor events and system
 * broadcasts become calls into a GuardEngine, which calls back through the Host methods for time,
 * timers, settings and phone state, and reports each phase change to onTransition. onTransition
 * mirrors the phase into GuardState and Prefs. It then starts warning or siren output, or, on
 * leaving an alarm, stops sound, alerts and recording. The companion functions reach the running
 * service through one instance field, set in onCreate and cleared in onDestroy; arm writes Prefs
 * before starting the service, and onStartCommand reads them back.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The foreground service that runs the guard while armed: it hosts [GuardEngine], feeds it the
 * sensors and system broadcasts, and turns its transitions into sound, screens, notifications,
 * evidence and alerts. A [LifecycleOwner] for the cameras of [IncidentRecorder].
 */
class GuardService : Service(), LifecycleOwner, GuardEngine.Host, SensorEventListener {
    /**
     * The service is its own lifecycle owner. Its state moves to STARTED on create and to
     * DESTROYED on destroy, and lifecycle-bound camera users follow those states.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /**
     * Timers and the lock check are posted to the main looper, where the receiver and the sensor
     * listener are also called by default.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val sensors by lazy { getSystemService(SensorManager::class.java) }
    private val keyguard by lazy { getSystemService(KeyguardManager::class.java) }
    private val audio by lazy { getSystemService(AudioManager::class.java) }
    // The wake-up proximity sensor is preferred, as in the sensor check.
    private val proximity by lazy {
        sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY, true) ?: sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }
    private val light by lazy { sensors.getDefaultSensor(Sensor.TYPE_LIGHT) }
    private val accel by lazy { sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
    /**
     * Created lazily once the sensors are looked up, so the engine learns whether motion and light
     * input exist.
     */
    private val engine by lazy { GuardEngine(this, accel != null, light != null) }
    private val player by lazy { AlarmPlayer(this, ::log) }
    private val alerts by lazy { SosAlerts(this, ::log) }
    // The torch waits for the intruder photos, and only while the siren still sounds.
    private val recorder by lazy { IncidentRecorder(this, this) { if (engine.phase == Phase.SIREN) player.startTorch() } }
    private var tts: TextToSpeech? = null
    /**
     * One Runnable per timer, built once, so schedule and cancel remove exactly the posted
     * instance.
     */
    private val timers = GuardEngine.Timer.entries.associateWith { Runnable { engine.onTimer(it) } }
    /**
     * The last phone state seen. It starts idle and is compared with the next broadcast to spot an
     * answered call.
     */
    private var callState = TelephonyManager.EXTRA_STATE_IDLE
    /** The next SOS siren resumes the alert saved before a restart. */
    private var resumeSos = false

    /** Whether the phone locked at once when the screen went off. */
    private val lockCheck = Runnable {
        // isDeviceLocked becomes true only once the credential is needed. A phone still open a
        // second after screen-off therefore fails the check and gets the warning.
        val locked = keyguard.isDeviceLocked
        Prefs.setLockCheck(this, if (locked) Prefs.LockCheck.PASSED else Prefs.LockCheck.FAILED)
        if (locked) Notifications.cancelLockWarning(this) else Notifications.showLockWarning(this)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                // Screen-on cancels a pending lock check, so a quick off-and-on records no result.
                Intent.ACTION_SCREEN_ON -> { handler.removeCallbacks(lockCheck); engine.onDisplayOn() }
                // The check runs LOCK_CHECK_MS later, giving the keyguard time to engage.
                Intent.ACTION_SCREEN_OFF -> { engine.onScreenOff(); handler.postDelayed(lockCheck, LOCK_CHECK_MS) }
                // While an alarm runs and unlocking is set not to stop it, the unlock is only
                // logged. In every other case the engine hears of it.
                Intent.ACTION_USER_PRESENT -> if (engine.phase.isAlarm && !GuardState.unlockStopsAlarm.value) {
                    log("unlocked: the alarm goes on (unlocking doesn't stop it)")
                } else engine.onOwnerUnlocked()
                // Only switching airplane mode on counts; switching it off is ignored.
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> if (i.getBooleanExtra("state", false)) engine.onAirplaneModeOn()
                Intent.ACTION_POWER_DISCONNECTED -> engine.onChargerUnplugged()
                // The sticky state delivered on registering is not a disconnect.
                AudioManager.ACTION_HEADSET_PLUG ->
                    if (!isInitialStickyBroadcast && i.getIntExtra("state", 1) == 0) engine.onEarbudsDisconnected()
                // Any A2DP device reaching the disconnected state counts as earbuds leaving.
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED ->
                    if (i.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED) engine.onEarbudsDisconnected()
                // Only a change from ringing to offhook counts as answering. An outgoing call goes
                // from idle to offhook and is not reported.
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                    val was = callState
                    // A broadcast without a state is treated as idle.
                    callState = i.getStringExtra(TelephonyManager.EXTRA_STATE) ?: TelephonyManager.EXTRA_STATE_IDLE
                    if (was == TelephonyManager.EXTRA_STATE_RINGING && callState == TelephonyManager.EXTRA_STATE_OFFHOOK) engine.onCallAnswered()
                }
                // The power menu opened by the power key.
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> if (i.getStringExtra("reason") == "globalactions") engine.onPowerEvent()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so companion calls reach this service as soon as it exists.
        instance = this
        registry.currentState = Lifecycle.State.STARTED
        Notifications.createChannels(this)
        // Proximity and light run at the normal rate; the accelerometer runs at the faster game
        // rate, which feeds both motion and the accel stream.
        listOfNotNull(proximity, light).forEach { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        accel?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        val filter = IntentFilter()
        listOf(
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
            Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_POWER_DISCONNECTED, AudioManager.ACTION_HEADSET_PLUG,
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, TelephonyManager.ACTION_PHONE_STATE_CHANGED,
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
        ).forEach(filter::addAction)
        // Screen on and off broadcasts are delivered only to receivers registered at run time,
        // which is why the filter is built here.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while not armed stops the service at once and asks the system not to restart it.
        if (!Prefs.armed(this)) { stopSelf(); return START_NOT_STICKY }
        // Only the first start arms the engine. Later starts, such as the SOS notification action,
        // go straight to the foreground step.
        if (engine.phase == Phase.OFF) {
            // A restart of the system (null intent) or a re-arm after a reboot picks up the alarm.
            val resume = intent == null || intent.getBooleanExtra(EXTRA_RESUME, false)
            // Read before engine.arm(), because any transition it reports rewrites both flags in
            // onTransition.
            val alarm = Prefs.alarmActive(this)
            val sos = Prefs.alarmSos(this)
            armedState(this)
            engine.arm()
            if (resume) {
                Notifications.showRestore(this)
                resumeSos = sos
                // A saved SOS resumes as an SOS, with resumeSos set so the alerts pick up their
                // saved state. Any other saved alarm goes through resumeAlarm.
                if (sos) engine.onSos() else if (alarm) engine.resumeAlarm()
            }
        }
        // Called on every start, so the foreground types follow the current permissions and
        // settings.
        goForeground()
        if (intent?.action == ACTION_SOS) requestSos("notification")
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        engine.disarm()
        sensors.unregisterListener(this)
        unregisterReceiver(receiver)
        // Drops every pending timer and the lock check, so none of them fires into a destroyed
        // service.
        handler.removeCallbacksAndMessages(null)
        alerts.release()
        tts?.shutdown()
        registry.currentState = Lifecycle.State.DESTROYED
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        instance = null
        super.onDestroy()
    }

    /** Starts (or re-declares) the foreground service with the types the permissions allow. */
    private fun goForeground() {
        val n = Notifications.status(this, engine.phase)
        // Special-use is added as the base type only from Android 14 (UPSIDE_DOWN_CAKE) on.
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        fun has(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        var types = base
        // Camera is declared only when it is granted and intruder photos or SOS buttons would use
        // it. With the camera granted but both of those off, it adds nothing.
        if (has(Manifest.permission.CAMERA) && (Prefs.intruderPhotos(this) || Prefs.sosButtons(this))) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // The microphone is declared only for the SOS buttons, not for intruder photos.
        if (has(Manifest.permission.RECORD_AUDIO) && Prefs.sosButtons(this)) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // Location needs both a location grant and live location turned on.
        if (SosAlerts.hasLocation(this) && Prefs.liveLocation(this)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        // Camera, microphone and location are refused when started from the background.
        runCatching { ServiceCompat.startForeground(this, Notifications.STATUS_ID, n, types) }
            .onFailure { ServiceCompat.startForeground(this, Notifications.STATUS_ID, n, base) }
    }

    // --- Sensors -------------------------------------------------------------

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            // Detection decides near or far from the sensor and its first value.
            Sensor.TYPE_PROXIMITY -> engine.onProximity(Detection.isNear(e.sensor, e.values[0]))
            Sensor.TYPE_LIGHT -> engine.onLight(e.values[0])
            // Event timestamps come in nanoseconds, and dividing by a million gives milliseconds.
            Sensor.TYPE_ACCELEROMETER -> {
                engine.onMotion(Detection.motion(e.values, false))
                // Event time is on the elapsed-realtime clock, the same as now().
                engine.onAccel(e.timestamp / 1_000_000, e.values[0], e.values[1], e.values[2])
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // --- GuardEngine.Host ----------------------------------------------------

    override fun now() = SystemClock.elapsedRealtime()

    /**
     * Cancelling first makes a reschedule replace the pending run instead of adding a second one.
     */
    override fun schedule(timer: GuardEngine.Timer, delayMs: Long) {
        cancel(timer)
        handler.postDelayed(timers.getValue(timer), delayMs)
    }

    override fun cancel(timer: GuardEngine.Timer) = handler.removeCallbacks(timers.getValue(timer))

    /**
     * Read fresh from Prefs each time the engine asks. Grace seconds are turned into milliseconds,
     * so 10 s becomes 10000.
     */
    override fun config() = GuardEngine.Config(
        Prefs.graceSeconds(this) * 1000L, Prefs.airplaneAlarm(this), Prefs.chargerAlarm(this),
        Prefs.earbudsAlarm(this), Prefs.tableGuard(this),
    )

    /**
     * A call counts when the phone state is not idle or when Audio reports a call held at the ear.
     */
    override fun inCall() = callState != TelephonyManager.EXTRA_STATE_IDLE || Audio.callAtEar(audio)
    override fun ringing() = callState == TelephonyManager.EXTRA_STATE_RINGING
    /**
     * isKeyguardLocked is true whenever the keyguard shows. credentialLocked uses isDeviceLocked,
     * which needs the credential.
     */
    override fun isLocked() = keyguard.isKeyguardLocked
    override fun credentialLocked() = keyguard.isDeviceLocked
    override fun screenOff() = !getSystemService(PowerManager::class.java).isInteractive
    override fun log(message: String) = DetectionLog.add(message)
    override fun tableTick() = player.tableTick()
    override fun noticeBuzz() = player.notice()
    override fun confirmBuzz() = player.tick()

    override fun onTransition(from: Phase, to: Phase, trigger: Trigger?) {
        log("$from → $to" + (trigger?.let { " ($it)" } ?: ""))
        // GuardState is the observable copy for screens. Prefs keeps the active and SOS flags so
        // that onStartCommand can resume after a restart.
        GuardState.phase.value = to
        GuardState.alarmTrigger.value = if (to.isAlarm) trigger else null
        Prefs.setAlarmActive(this, to.isAlarm)
        Prefs.setAlarmSos(this, to.isAlarm && trigger == Trigger.SOS)
        // Every phase but OFF posts the status notification under the same id, which replaces the
        // previous one.
        if (to != Phase.OFF) {
            getSystemService(NotificationManager::class.java).notify(Notifications.STATUS_ID, Notifications.status(this, to))
        }
        when {
            // when takes the first match. Entering WARNING or SIREN starts output, and only
            // otherwise does leaving an alarm stop it, so a move from WARNING to SIREN never runs
            // the stop branch.
            to == Phase.WARNING -> {
                // On the table the beeps sound without vibration.
                player.startWarning(onTable = trigger == Trigger.TABLE_MOVED)
                // A missing trigger is recorded as RESTARTED.
                recorder.begin(trigger ?: Trigger.RESTARTED)
            }
            to == Phase.SIREN -> siren(trigger ?: Trigger.RESTARTED)
            from.isAlarm -> {
                player.stop()
                tts?.stop()
                Notifications.cancelAlarm(this)
                alerts.stop()
                // A return to a protected phase counts as a flicker; any other exit counts as the
                // owner stopping it.
                recorder.end(if (to.isProtected) IncidentRecorder.Outcome.FLICKER else IncidentRecorder.Outcome.OWNER_STOPPED)
            }
        }
    }

    private fun siren(trigger: Trigger) {
        // In test mode the players are told to stay quiet.
        val quiet = Prefs.testMode(this)
        if (trigger == Trigger.SOS) {
            // The speech engine is created once, on the first SOS, with alarm usage. If that fails
            // it stays null and the speech is skipped.
            if (tts == null) tts = runCatching {
                TextToSpeech(this, null).apply {
                    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                }
            }.getOrNull()
            player.startSos(quiet) {
                // QUEUE_FLUSH drops any speech still queued, so each call starts afresh.
                runCatching { tts?.speak(getString(R.string.sos_speech), TextToSpeech.QUEUE_FLUSH, null, "sos") }
            }
            player.startTorch()
        } else player.startSiren(quiet)
        Notifications.showAlarm(this)
        // The alerts first: their live share takes the SOS video pieces.
        if (trigger == Trigger.SOS) { alerts.start(resume = resumeSos); resumeSos = false }
        recorder.escalate(trigger)
    }

    companion object {
        private const val ACTION_SOS = "com.fenvobex.pocketguard.SOS"
        private const val EXTRA_RESUME = "resume"
        /** How long after the screen goes off the lock is checked. */
        private const val LOCK_CHECK_MS = 1000L

        /**
         * Non-null only while the service exists; with none, the companion functions do nothing.
         */
        private var instance: GuardService? = null

        private fun armedState(c: Context) {
            // Keeps an earlier arm time, so a resume or a re-arm doesn't restart the clock.
            if (GuardState.armedAt.value == null) GuardState.armedAt.value = SystemClock.elapsedRealtime()
            GuardState.unlockStopsAlarm.value = Prefs.alarmUnlockStops(c)
        }

        /**
         * Arms the guard. False, and nothing armed, without a secure screen lock. [loud] is a
         * person's own arm; a quiet one over a guard still marked armed resumes it (a reboot).
         */
        fun arm(context: Context, auto: Boolean = false, loud: Boolean = true): Boolean {
            // Without a secure lock nothing is written and the service is not started.
            if (!context.getSystemService(KeyguardManager::class.java).isDeviceSecure) return false
            // A quiet arm while Prefs still says armed, as after a reboot, starts with
            // EXTRA_RESUME set, so onStartCommand resumes the saved alarm. A loud arm never
            // resumes.
            val resume = !loud && Prefs.armed(context)
            Prefs.setArmed(context, true)
            Prefs.setAutoArmed(context, auto)
            armedState(context)
            // Prefs are written first because onStartCommand stops the service when it finds the
            // guard not armed.
            ContextCompat.startForegroundService(
                context, Intent(context, GuardService::class.java).putExtra(EXTRA_RESUME, resume),
            )
            if (loud) ArmScheduler.onUserArmed(context)
            return true
        }

        /** Stops everything the guard started, and the service. [loud] is a person's own disarm. */
        fun disarm(context: Context, loud: Boolean = true) {
            // Cleared first, so a start arriving meanwhile stops at once in onStartCommand.
            Prefs.setArmed(context, false)
            // Disarms the running engine directly. With no service this does nothing, and the
            // stored flags below are still reset.
            instance?.engine?.disarm()
            // Clearing the alarm flags stops a later arm from resuming this alarm.
            Prefs.setAlarmActive(context, false)
            Prefs.setAlarmSos(context, false)
            GuardState.armedAt.value = null
            Notifications.cancelRestore(context)
            context.stopService(Intent(context, GuardService::class.java))
            if (loud) ArmScheduler.onUserDisarmed(context)
        }

        /** An SOS from [source] (app, keys, alarm screen, notification); only while armed. */
        fun requestSos(source: String) {
            // With no running service the request is dropped.
            val s = instance ?: return
            s.log("SOS from the $source")
            s.engine.onSos()
        }

        /** The SMS app with the alert text, when it couldn't go silently. */
        fun sendAlertsByHand() { instance?.alerts?.openSmsApp() }

        fun cancelAlerts() { instance?.alerts?.cancel() }

        /**
         * pendingText comes first, then lastText; null when no service is running.
         */
        fun alertText(): String? = instance?.alerts?.let { it.pendingText ?: it.lastText }

        fun handOverAlerts() { instance?.alerts?.handOver() }

        /** The owner, already unlocked, stops the SOS. */
        fun ownerStopSos() { instance?.engine?.onOwnerUnlocked() }

        /** Re-declares the foreground types after a permission or setting changed. */
        fun refreshForeground() { instance?.goForeground() }

        /** The SOS buttons decide whether SOS recording needs the camera and microphone. */
        fun refreshSos() = refreshForeground()

        /** The service intent behind the status notification's SOS action. */
        fun sosIntent(context: Context): Intent = Intent(context, GuardService::class.java).setAction(ACTION_SOS)
    }
}
