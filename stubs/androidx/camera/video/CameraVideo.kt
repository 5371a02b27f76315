// Stand-in for CameraX video (androidx.camera.video) on a machine without a camera: a recording
// writes a short MP4 header into its file, with Start and Finalize events as the real one sends.
package androidx.camera.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        val SD = Quality()
        val HD = Quality()
    }
}

class FallbackStrategy private constructor() {
    companion object {
        fun lowerQualityOrHigherThan(quality: Quality) = FallbackStrategy()
    }
}

class QualitySelector private constructor() {
    companion object {
        /**
         * Both arguments are ignored here; in CameraX they choose the recording's resolution.
         */
        fun from(quality: Quality, fallback: FallbackStrategy) = QualitySelector()
    }
}

class FileOutputOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

/** Video use case; unbinding it ends the recorder's recording with ERROR_SOURCE_INACTIVE. */
class VideoCapture private constructor(private val output: Recorder) : UseCase() {
    override var camera: CameraSelector? = null
        set(value) {
            field = value
            output.live = value != null
            if (value == null) output.recording?.finish(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
        }

    companion object {
        fun withOutput(output: Recorder) = VideoCapture(output)
    }
}

/** Records one file at a time, while its VideoCapture is bound. */
class Recorder private constructor() {
    internal var live = false
    internal var recording: Recording? = null

    class Builder {
        /**
         * Both setters are ignored here, unlike CameraX, where they shape the encoded video; the
         * file only ever gets the fixed header.
         */
        fun setQualitySelector(selector: QualitySelector) = this
        fun setTargetVideoEncodingBitRate(bitRate: Int) = this
        fun build() = Recorder()
    }

    fun prepareRecording(context: Context, options: FileOutputOptions) =
        PendingRecording(context, this, options.file)
}

class PendingRecording internal constructor(
    private val context: Context,
    private val recorder: Recorder,
    private val file: File,
) {
    /** Throws SecurityException without RECORD_AUDIO, as the real one does. */
    fun withAudioEnabled(): PendingRecording {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO permission is not granted")
        }
        return this
    }

    /**
     * Writes the file and sends Start; with no bound camera it sends Finalize with
     * ERROR_SOURCE_INACTIVE and writes nothing.
     */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        check(recorder.recording == null) { "A recording is already in progress" }
        val recording = Recording(recorder, executor, listener)
        if (!recorder.live) {
            recording.finish(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
            return recording
        }
        recorder.recording = recording
        file.writeBytes(MP4_HEADER)
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return recording
    }

    private companion object {
        /** An ftyp box and an empty mdat box. */
        val MP4_HEADER = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) +
            "isommp42".toByteArray() + byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray()
    }
}

class Recording internal constructor(
    private val recorder: Recorder,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private var finished = false

    /** Sends Finalize without error; later calls do nothing. */
    fun stop() = finish(VideoRecordEvent.Finalize.ERROR_NONE)

    internal fun finish(error: Int) {
        if (finished) return
        finished = true
        if (recorder.recording === this) recorder.recording = null
        executor.execute { listener.accept(VideoRecordEvent.Finalize(error)) }
    }
}

abstract class VideoRecordEvent internal constructor() {
    class Start internal constructor() : VideoRecordEvent()

    class Finalize internal constructor(val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_SOURCE_INACTIVE = 4
        }
    }
}
