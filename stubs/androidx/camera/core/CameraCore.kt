// Stand-in for CameraX core (androidx.camera.core) on a machine without a camera: the members
// the app calls, on a stand-in device whose cameras are set by ProcessCameraProvider.availableCameras.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/** Picks a camera by lens facing. */
class CameraSelector private constructor(private val name: String) {
    override fun toString() = "CameraSelector($name)"

    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector("back")
        val DEFAULT_FRONT_CAMERA = CameraSelector("front")
    }
}

/** A use case; [camera] is the camera it is bound to, null while unbound. */
abstract class UseCase {
    internal open var camera: CameraSelector? = null
}

/** Still capture. The stand-in camera shoots a plain grey 640x480 frame. */
class ImageCapture private constructor() : UseCase() {

    class Builder {
        /**
         * The mode is ignored here; in CameraX it sets how the built use case captures.
         */
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes a JPEG into the options' file and reports on [executor]; an unbound use case reports an error. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            if (camera == null) {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
                return@execute
            }
            try {
                val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                frame.eraseColor(Color.DKGRAY)
                FileOutputStream(options.file).use { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            } catch (e: Exception) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write the image", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults())
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)
