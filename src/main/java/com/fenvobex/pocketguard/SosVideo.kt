package com.fenvobex.pocketguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * Records evidence video during an SOS — rear camera first, then front.
 *
 * Recording rolls in fixed 1-minute pieces: each piece is finalized, handed to [onPiece],
 * and recording continues immediately. Bind errors fall to the next camera, never an exception.
 */
class SosVideo(private val context: Context, private val owner: LifecycleOwner) {

    /**
     * Timer callbacks and CameraX events both run on the main thread, so the state below is only
     * touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var provider: ProcessCameraProvider? = null
    private var recorder: Recorder? = null
    private var recording: Recording? = null
    private var active = false

    // Piece rolling state
    private var session = 0 // bumps at every start(); pieces from older sessions get handed off
                            // but must never chain (fresh start(), fresh folder/prefix)
    private lateinit var dir: File
    private lateinit var prefix: String
    private var onPiece: (File) -> Unit = {}
    private var pieces = 0 // pieces started this session, capped at MAX_PIECES

    /** Consecutive pieces that finalized with an error and zero bytes. */
    private var failed = 0

    /**
     * Start recording into [dir], using [prefix] for piece filenames:
     * prefix_0.mp4, prefix_1.mp4, ... No-op (with a warning) on missing camera permission or no camera.
     * [onPiece] is called on the main thread with each finalized non-empty piece file.
     */
    fun start(dir: File, prefix: String, lowRes: Boolean = false, onPiece: (File) -> Unit) {
        // A second start() while recording is ignored, including its dir, prefix and callback.
        if (active) return
        if (!granted(Manifest.permission.CAMERA)) {
            Log.w("PocketGuard", "SOS video: no camera permission")
            return
        }
        active = true
        // A stop() then start() before the provider arrives leaves the earlier listener with a
        // stale session, so it binds nothing.
        val mySession = ++session
        pieces = 0
        failed = 0
        this.dir = dir
        this.prefix = prefix
        this.onPiece = onPiece
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            if (!active || mySession != session) return@addListener
            // Evidence is HD at a 4 Mbps target; [lowRes] drops to SD at 1.5 Mbps.
            val newRecorder = if (lowRes) {
                Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                        ),
                    )
                    .setTargetVideoEncodingBitRate(LOW_RES_BITRATE)
                    .build()
            } else {
                Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                        ),
                    )
                    .setTargetVideoEncodingBitRate(HD_BITRATE)
                    .build()
            }
            val cameraProvider = try {
                future.get()
            } catch (e: Exception) {
                Log.w("PocketGuard", "SOS video: no camera provider", e)
                // Clearing active lets a later start() retry.
                active = false
                return@addListener
            }
            provider = cameraProvider
            for (selector in listOf(
                CameraSelector.DEFAULT_BACK_CAMERA,
                CameraSelector.DEFAULT_FRONT_CAMERA,
            )) {
                try {
                    // Clears any earlier binding before binding the same VideoCapture to the next
                    // camera.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(owner, selector, VideoCapture.withOutput(newRecorder))
                } catch (e: Exception) {
                    // No camera / busy: try the next one.
                    continue
                }
                // The recorder is kept only once a bind succeeded, so record() never runs against
                // an unbound camera.
                recorder = newRecorder
                record()
                return@addListener
            }
            Log.w("PocketGuard", "SOS video: camera not available right now")
            active = false
        }, ContextCompat.getMainExecutor(context))
    }

    /** Stop and finalize. Safe to call from any state. */
    fun stop() {
        if (!active) return
        active = false // the pending Finalize sees this and does not start a new piece
        handler.removeCallbacks(nextPiece)
        recording?.stop() // finalizes the current piece
        // With a piece in progress, its Finalize calls release() because active is now false.
        if (recording == null) release() // no piece in progress: free the camera now
    }

    /**
     * Stopping the piece triggers Finalize, which calls record() for the next file.
     */
    private val nextPiece = Runnable { recording?.stop() } // Finalize starts the next piece

    private fun record() {
        // After release() the recorder is null, so a late call records nothing.
        val rec = recorder ?: return
        // Safety caps: at most MAX_PIECES pieces, at most MAX_FAILED_PIECES failures in a row,
        // and the camera stops when less than MIN_FREE_BYTES are free.
        if (!active || pieces >= MAX_PIECES || failed >= MAX_FAILED_PIECES) {
            active = false
            release()
            return
        }
        // Checked before every piece: 300 MiB is about 10 minutes of HD at 30 MB per minute.
        if (dir.usableSpace < MIN_FREE_BYTES) {
            Log.w("PocketGuard", "SOS video: stopped, the phone is nearly full")
            active = false
            release()
            return
        }
        val out = File(dir, "${prefix}_$pieces.mp4")
        // Counted before the recording starts, so files run prefix_0 to prefix_14.
        pieces++
        val mySession = session // captured per piece: a later start() bumps session, and this
                                // callback must hand off instead of chaining
        val hand = onPiece
        // The callback captured above goes with this piece, so a later start() with a new callback
        // still sends this piece to its own session.
        recording = rec.prepareRecording(
            context,
            FileOutputOptions.Builder(out).build(),
        ).apply {
            // Audio needs RECORD_AUDIO; without it the piece records video-only.
            if (granted(Manifest.permission.RECORD_AUDIO)) withAudioEnabled()
        }.start(ContextCompat.getMainExecutor(context)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> Log.i("PocketGuard", "SOS video recording: ${out.name}")
                is VideoRecordEvent.Finalize -> {
                    if (mySession != session) {
                        // The piece belongs to an older session: hand the footage off, start nothing.
                        if (out.length() > 0) hand(out) else out.delete()
                        // A newer session stopped before it bound anything: free the camera here.
                        if (!active && recorder === rec) { recording = null; release() }
                        return@start
                    }
                    recording = null // piece finalized
                    // An early Finalize (error) must not leave its timer to cut the next piece
                    // short.
                    handler.removeCallbacks(nextPiece)
                    // Count consecutive pieces that failed with zero bytes; record() gives up
                    // once MAX_FAILED_PIECES is reached.
                    failed = if (event.hasError() && out.length() == 0L) failed + 1 else 0
                    if (out.length() > 0) {
                        Log.i("PocketGuard", "SOS video saved: ${out.name} (${out.length() / 1024} KB)")
                        hand(out)
                    } else {
                        Log.w("PocketGuard", "SOS video piece empty (error ${event.error})")
                        out.delete()
                    }
                    // After stop(), the camera is freed here once the last piece is finalized.
                    if (active) record() else release() // roll the next piece right away
                }
            }
        }.also { handler.postDelayed(nextPiece, PIECE_MS) }
    }

    /**
     * The provider is kept for reuse; unbind errors are ignored because there is nothing left to
     * stop.
     */
    private fun release() {
        handler.removeCallbacks(nextPiece)
        try {
            provider?.unbindAll()
        } catch (_: Exception) {
        }
        recorder = null
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * 4,000,000 bit/s ÷ 8 × 60 s = 30,000,000 bytes per piece; 15 pieces ≈ 450 MB.
         */
        private const val HD_BITRATE = 4_000_000 // ~30 MB / minute of evidence video
        /**
         * 1,500,000 bit/s ÷ 8 × 60 s ≈ 11 MB per piece.
         */
        private const val LOW_RES_BITRATE = 1_500_000
        const val PIECE_MS = 60_000L // roll to a new file this often
        /**
         * 15 pieces × 60 s = 15 minutes.
         */
        const val MAX_PIECES = 15 // 15-minute cap per start()
        private const val MIN_FREE_BYTES = 300L * 1024 * 1024
        private const val MAX_FAILED_PIECES = 3
    }
}
