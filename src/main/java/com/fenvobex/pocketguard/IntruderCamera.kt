package com.fenvobex.pocketguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * Silently snaps a burst of front-camera photos. No preview, no UI.
 */
class IntruderCamera(
    private val context: Context,
    private val owner: LifecycleOwner,
) {
    private val handler = Handler(Looper.getMainLooper())

    /** Fires onDone with whatever photos were saved. Best-effort:
     *  a missing permission, unavailable camera, or a broken camera module
     *  still ends in onDone. */
    fun capture(dir: File, prefix: String, count: Int, onDone: (List<File>) -> Unit) {
        val saved = mutableListOf<File>()
        // Timeout, cancel, errors and the last shot can all reach finish(); this flag makes only
        // the first one count.
        var done = false
        var boundProvider: ProcessCameraProvider? = null
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        var hook: (() -> Unit)? = null
        fun finish() {
            if (done) return
            done = true
            // Clears this burst's cancel hook so a later cancel() does not reach a finished burst;
            // a newer burst's hook stays.
            if (stopCurrent === hook) stopCurrent = null
            try { boundProvider?.unbind(imageCapture) } catch (_: Exception) {}
            onDone(saved.toList())
        }
        // Lets a caller cancel a pending or in-flight burst.
        hook = { finish() }
        stopCurrent = hook
        if (context.checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            finish(); return
        }
        // Hard ceiling — no matter where a camera lifecycle hangs (provider,
        // bind, or the shutter), the burst ends.
        handler.postDelayed({ finish() }, TIMEOUT_MS)

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The provider may arrive after the timeout or a cancel. In that case nothing is
            // bound.
            if (done) return@addListener
            try {
                val provider = future.get().also { boundProvider = it }
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture)
            } catch (_: Exception) {
                finish(); return@addListener
            }

            fun shoot(index: Int) {
                // Shots run one after another, each starting after the previous file is saved.
                // With 2 photos the delays total 700 + 1500 = 2200 ms plus save time, well inside
                // 12 s.
                if (index >= count) { finish(); return }
                // The first shot waits SETTLE_MS, later ones BETWEEN_MS.
                handler.postDelayed({
                    if (done) return@postDelayed
                    // Gives files such as "<prefix>_0.jpg" and "<prefix>_1.jpg" in dir.
                    val file = File(dir, "${prefix}_$index.jpg")
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        ContextCompat.getMainExecutor(context),
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                // Only successfully written files are reported.
                                saved.add(file)
                                shoot(index + 1)
                            }
                            override fun onError(exception: ImageCaptureException) {
                                finish()   // keep whatever we got so far
                            }
                        }
                    )
                }, if (index == 0) SETTLE_MS else BETWEEN_MS)
            }
            shoot(0)
        }, ContextCompat.getMainExecutor(context))
    }

    /** Stops a pending or in-flight burst, handing over whatever was saved. */
    fun cancel() {
        stopCurrent?.invoke()
    }

    private var stopCurrent: (() -> Unit)? = null

    companion object {
        private const val SETTLE_MS = 700L
        private const val BETWEEN_MS = 1500L

        /** Hard ceiling on a whole burst — even if a camera lifecycle hangs,
         *  the burst ends within this window. */
        private const val TIMEOUT_MS = 12_000L
    }
}
