package com.fenvobex.pocketguard

import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.roundToInt

/**
 * Local alarm outputs: the warning beeps, the siren, the SOS tone, strobing torch, the
 * vibration patterns, and a lock that holds the alarm volume against buttons and the system.
 */
class AlarmPlayer(private val context: Context, private val log: (String) -> Unit = {}) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val camera = context.getSystemService(CameraManager::class.java)
    private val vibrator: Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    private var track: AudioTrack? = null
    private var torchId: String? = null
    private var torchOn = false
    private var savedMusicVolume: Int? = null

    // alarm-stream volume locking. Target is the level this player set, not the max, so the
    // test mode's quiet ceiling is held too.
    private var savedAlarmVolume: Int? = null
    private var savedInterruptionFilter: Int? = null
    private var targetAlarmVolume = 0
    private var volumeFought = false // reported once per alarm, not on every button press
    // Runs every 200 ms on the main thread until stop() clears the handler. Any level other than
    // the target is set back, whether it moved up or down.
    private val volumeLock = object : Runnable {
        override fun run() {
            val now = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            if (now != targetAlarmVolume) {
                setVolume(AudioManager.STREAM_ALARM, targetAlarmVolume)
                if (!volumeFought) {
                    volumeFought = true
                    log("alarm volume lowered to $now (a button or the system), set back to " +
                        "$targetAlarmVolume")
                }
            }
            handler.postDelayed(this, 200L)
        }
    }

    // short one-shot cues
    fun tick() = vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))

    fun notice() = vibrate(VibrationEffect.createWaveform(longArrayOf(0, 80, 120, 80), -1))

    // pulse for table mode, a different rhythm from notice
    fun tableTick() =
        vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 80, 40), -1))

    // Warning beeps, optionally after a silent delay. With a headset the music volume is
    // raised (never lowered) to 60% for the beeps. On a table the beeps play on the alarm
    // stream without vibration.
    fun startWarning(silentMs: Long = 0, onTable: Boolean = false) {
        // Each mode begins from a clean state: pending runnables, sound, vibration and torch are
        // cancelled, and the saved volumes and filter are restored.
        stop()
        // A delayed start is only a posted runnable, so a stop() during the silent delay cancels
        // it.
        if (silentMs > 0) handler.postDelayed({ beginWarning(onTable) }, silentMs)
        else beginWarning(onTable)
    }

    private fun beginWarning(onTable: Boolean) {
        if (onTable) {
            play(Tones.beeps(), AudioAttributes.USAGE_ALARM)
            return
        }
        if (Audio.headsetConnected(audio)) {
            val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // For example, a music maximum of 15 gives a floor of 9 (15 × 0.60).
            val floor = (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.60f).roundToInt()
            // The volume is only raised. The old level is kept so stop() can put it back.
            if (cur < floor) {
                savedMusicVolume = cur
                setVolume(AudioManager.STREAM_MUSIC, floor)
            }
        }
        play(Tones.beeps(), AudioAttributes.USAGE_MEDIA)
        vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 150), 0))
    }

    // Siren on the alarm stream at full volume, or at 30% (at least 1) when quiet. Do Not
    // Disturb is lifted where access was granted; vibration can start later than the sound.
    fun startSiren(quiet: Boolean, vibrateAfterMs: Long = 0) {
        stop()
        overrideDoNotDisturb()
        val maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // The pre-alarm level must be saved before volumeLock first runs and overwrites it.
        saveAlarmVolume()
        // For example, a maximum of 7 gives 2 when quiet (7 × 0.30 = 2.1). A maximum of 1 would
        // round to 0, so the floor of 1 keeps the alarm audible.
        targetAlarmVolume = if (quiet) maxOf(1, (maxVol * 0.30f).roundToInt()) else maxVol
        logVolume(quiet, maxVol)
        // This is posted, not run inline, so the first correction happens on the next main-loop
        // turn.
        handler.post(volumeLock)
        play(Tones.siren(), AudioAttributes.USAGE_ALARM)
        val pattern = VibrationEffect.createWaveform(longArrayOf(0, 600, 200), 0)
        if (vibrateAfterMs > 0) {
            handler.postDelayed({ vibrate(pattern) }, vibrateAfterMs)
        } else {
            vibrate(pattern)
        }
    }

    // SOS tone on the alarm stream, with the same volume handling as the siren, and the
    // speak callback repeated every 3 s.
    fun startSos(quiet: Boolean, speak: () -> Unit) {
        stop()
        overrideDoNotDisturb()
        val maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        saveAlarmVolume()
        targetAlarmVolume = if (quiet) maxOf(1, (maxVol * 0.30f).roundToInt()) else maxVol
        logVolume(quiet, maxVol)
        handler.post(volumeLock)
        play(Tones.sos(), AudioAttributes.USAGE_ALARM)
        // each utterance 1.25 s into its 3 s cycle
        handler.post(object : Runnable {
            override fun run() {
                handler.postDelayed({ speak() }, 1250)
                handler.postDelayed(this, 3000)
            }
        })
        vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 200), 0))
    }

    // strobe torch; a failed toggle (torch in use elsewhere) retries on the blink timer
    fun startTorch() {
        // Repeat calls while a torch is active do nothing. If no torch is found, torchId stays
        // null, torchBlink exits at once, and the next call searches again.
        if (torchId != null) return
        torchId = findTorch()
        handler.post(torchBlink)
    }

    fun stop() {
        // Removes every pending runnable on this handler: the volume lock, delayed warning or
        // vibration, the SOS loop and torch blinking.
        handler.removeCallbacksAndMessages(null)
        track?.let {
            try {
                // stop() throws on a track that never reached a playable state. release() still
                // runs.
                it.stop()
            } catch (_: IllegalStateException) {
            }
            it.release()
        }
        track = null
        vibrator.cancel()
        torchId?.let {
            try {
                camera.setTorchMode(it, false)
            } catch (_: Exception) {
            }
        }
        torchId = null
        torchOn = false
        savedMusicVolume?.let { setVolume(AudioManager.STREAM_MUSIC, it) }
        savedMusicVolume = null
        (savedAlarmVolume ?: Prefs.savedAlarmVolume(context))
            ?.let { setVolume(AudioManager.STREAM_ALARM, it) }
        savedAlarmVolume = null
        Prefs.setSavedAlarmVolume(context, null)
        savedInterruptionFilter?.let {
            try {
                notifications.setInterruptionFilter(it)
            } catch (_: SecurityException) {
            }
        }
        savedInterruptionFilter = null
    }

    private fun logVolume(quiet: Boolean, maxVol: Int) {
        volumeFought = false
        log("alarm volume $targetAlarmVolume of $maxVol" + if (quiet) " (test mode: quiet on purpose)" else "")
    }

    private fun saveAlarmVolume() {
        // prefer the persisted pre-alarm level, so a restore after a killed alarm does not
        // take the alarm's own level as the user's normal volume
        savedAlarmVolume = Prefs.savedAlarmVolume(context)
            ?: audio.getStreamVolume(AudioManager.STREAM_ALARM).also {
                Prefs.setSavedAlarmVolume(context, it)
            }
    }

    private fun overrideDoNotDisturb() {
        // From API 35 on, the interruption filter is never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        if (!notifications.isNotificationPolicyAccessGranted) return
        val cur = notifications.currentInterruptionFilter
        if (cur != NotificationManager.INTERRUPTION_FILTER_ALL) {
            try {
                notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                // The old filter is recorded only after the change succeeds, so stop() restores
                // only what was actually changed.
                savedInterruptionFilter = cur
            } catch (_: SecurityException) {
            }
        }
    }

    private fun play(samples: ShortArray, usage: Int) {
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(Tones.SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build()
            // Kept as soon as it is built, so stop() releases it even when a step below throws.
            track = t
            t.write(samples, 0, samples.size)
            // A static track has to be written before its loop points are set. A count of -1 loops
            // the whole buffer until stop().
            t.setLoopPoints(0, samples.size, -1)
            t.play()
        } catch (_: Exception) {
            // no audio: vibration still backs up the alarm
        }
    }

    private val torchBlink = object : Runnable {
        override fun run() {
            val id = torchId ?: return
            // failures retry more slowly; success keeps the 250 ms strobe
            try {
                camera.setTorchMode(id, !torchOn)
                // The state flips only after a successful toggle, so a failed toggle retries the
                // same target state.
                torchOn = !torchOn
                handler.postDelayed(this, 250)
            } catch (_: Exception) {
                handler.postDelayed(this, 500)
            }
        }
    }

    private fun findTorch(): String? = try {
        camera.cameraIdList.firstOrNull { id ->
            camera.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    } catch (_: Exception) {
        null
    }

    private fun setVolume(stream: Int, level: Int) {
        try {
            // Flag 0 shows no volume panel. A SecurityException leaves the volume unchanged.
            audio.setStreamVolume(stream, level, 0)
        } catch (_: SecurityException) {
        }
    }

    private fun vibrate(effect: VibrationEffect) {
        // Devices without a vibrator skip every pattern, including the one-shot cues.
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
        } else {
            vibrator.vibrate(effect)
        }
    }
}
