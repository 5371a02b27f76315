package com.fenvobex.pocketguard

import android.content.Context
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams location and uploaded video to the Pocket Guard server while an alarm
 * is running, and asks the server to send the emails.
 *
 * The user sees the link at once. The email requests retry in the background
 * if they fail.
 *
 * stop() closes the server's incident, marking it as a false alarm if asked to.
 */
class LiveShare(
    private val context: Context,
    private val ownerName: String,
    private val emails: List<String>,
    private val log: (String) -> Unit,
) {
    // One background lane, so the alarm thread is never blocked on the network.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Posts link callbacks to the main thread. Each post re-checks stopped, so no link is shown
     * after stop().
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * These fields are read and written only by tasks on worker, so they need no lock.
     */
    private var sosEmailSent = false
    private var sosEmailWanted = false    // true once the owner has decided to send
    private var emailTime = ""            // shown in the SOS email
    private var falseAlarmEmailOwed = false

    /**
     * Volatile because addVideo(), the uploader lane and the link getter read it off the worker
     * thread.
     */
    @Volatile
    private var incident: Backend.Incident? = null

    private val queue = ArrayList<Backend.Fix>()
    private val test = Prefs.testMode(context)

    @Volatile
    private var stopped = false
    private var closed = false

    fun start(onLink: (String) -> Unit, existing: Backend.Incident? = null) {
        currentShare = this

        if (existing != null) {
            // Picks up after a restart with the same viewer link, so anyone already
            // watching keeps the same page.
            incident = existing
            log("Live location: sharing again after a restart")
            main.post { if (!stopped) onLink(Backend.liveLink(context, existing.viewerToken)) }
            // There may be video still queued; pick it up.
            startVideoChain()
        } else {
            worker.execute { open(attempt = 1, onLink) }
        }
        // The first periodic upload runs 15 s after start. Fixes recorded before that wait in the
        // queue.
        worker.scheduleWithFixedDelay(this::upload, UPLOAD_EVERY_MS, UPLOAD_EVERY_MS, TimeUnit.MILLISECONDS)
    }

    /** Drops the unsent fixes and stops without flagging a false alarm. */
    fun discard() {
        // Emptied first so the final upload() in stop() has nothing to send.
        synchronized(queue) { queue.clear() }
        stop(falseAlarm = false)
    }

    // ----- Opening the incident -----

    private fun open(attempt: Int, onLink: (String) -> Unit) {
        if (stopped) return
        val incident = Backend.openIncident(context, ownerName, battery())
        if (incident == null) {
            log("Live location: couldn't reach the server (try $attempt)")
            // Retries with backoff: 5 s after try 1, 10 s after try 2, and at most 30 s from try 6
            // on.
            later(backoff(attempt)) { open(attempt + 1, onLink) }
            return
        }
        this.incident = incident
        // Saved after the server hands us an id, never before.
        Prefs.setSosIncident(context, incident)
        log("Live location: sharing")

        // The usable part first: the link. Emails catch up in the background.
        val link = Backend.liveLink(context, incident.viewerToken)
        main.post { if (!stopped) onLink(link) }
        upload()   // push anything recorded before we got here

        // alertSent() may have run before the incident existed. In that case the SOS email goes
        // out here.
        if (sosEmailWanted) sendSosEmail()

        startVideoChain()
    }

    // ----- Fixes and video -----

    fun addFix(lat: Double, lng: Double, accuracy: Float?) {
        synchronized(queue) {
            queue.add(Backend.Fix(lat, lng, accuracy, System.currentTimeMillis()))
            // Cap the backlog so an offline phone can't grow it without limit.
            while (queue.size > MAX_QUEUED) queue.removeAt(0)
        }
    }

    // Video uploads run on their own lane and never touch `worker`, so a slow or
    // stuck clip can't hold up location fixes and flushes.
    private val uploader: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    // Finished clips still waiting to go up, with how many tries each has had.
    // This is held here rather than being an upload queue on disk.
    private val videos = LinkedBlockingDeque<Pair<File, Int>>()
    private val uploading = AtomicBoolean(false)

    fun addVideo(file: File) {
        videos.addLast(file to 0)
        startVideoChain()
    }

    /** Drain the video queue, one clip at a time. Never runs two chains at once. */
    private fun startVideoChain(delayMs: Long = 0L) {
        // No live incident yet means there's nowhere to send the clip. Leave it
        // queued; open() starts the chain as soon as one exists.
        if (incident == null) return
        // Only the caller that flips false to true starts a chain. Others leave their clip to that
        // chain.
        if (!uploading.compareAndSet(false, true)) return
        // If the uploader has been shut down, the flag is cleared so finishWhenDone() doesn't wait
        // on a chain that will never run.
        if (!onUploader(delayMs, ::uploadVideos)) uploading.set(false)
    }

    private fun uploadVideos() {
        val id = incident?.id
        // id never changes inside the loop. It ends through the break once the deque is empty.
        while (id != null) {
            val (file, tries) = videos.pollFirst() ?: break
            if (Backend.uploadVideo(context, id, file)) {
                log("Live location: video uploaded (${file.length() / 1024} KB)")
                continue
            }
            // Put a failed clip back at the front and try again later, up to
            // VIDEO_TRIES attempts in all.
            if (tries + 1 < VIDEO_TRIES) {
                videos.addFirst(file to tries + 1)
                // Cleared before rescheduling. Otherwise startVideoChain's compareAndSet would
                // fail and the chain would stop.
                uploading.set(false)
                startVideoChain(VIDEO_RETRY_MS)
                return
            }
            log("Live location: gave up uploading ${file.name}")
        }
        uploading.set(false)
        // A clip added just before the flag was cleared was turned away by the compareAndSet, so
        // it is picked up here.
        if (videos.isNotEmpty()) startVideoChain()
    }

    private fun onUploader(delayMs: Long, task: () -> Unit): Boolean =
        try { uploader.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS); true }
        catch (_: RejectedExecutionException) { false }

    // ----- Emails -----

    /**
     * Asks for the SOS email once the alert has gone out. It is sent as soon as
     * an incident exists.
     */
    fun alertSent(time: String) {
        if (stopped) return
        // The fields are set on worker, the same thread open() reads them from.
        worker.execute {
            emailTime = time
            sosEmailWanted = true
            if (incident != null) sendSosEmail()
        }
    }

    private fun sendSosEmail(attempt: Int = 1) {
        // sosEmailSent keeps retries from sending twice. Retries end once stop() has been called.
        if (sosEmailSent || emails.isEmpty() || stopped) return
        val id = incident?.id ?: return
        val ok = if (test) {
            // Test mode gets its own wording and no incident.
            Backend.sendEmail(context, Backend.EmailKind.TEST, emails,
                null, ownerName, "")
        } else {
            Backend.sendEmail(context, Backend.EmailKind.SOS, emails, id, ownerName, emailTime)
        }
        if (ok) {
            sosEmailSent = true
            log("Live location: email sent to ${emails.size}")
        } else {
            later(backoff(attempt)) { sendSosEmail(attempt + 1) }
        }
    }

    // ----- Uploading -----

    private fun upload() {
        val id = incident?.id ?: return
        val batch: List<Backend.Fix>
        // Copies the queue under the lock and sends the copy without it, so addFix() isn't blocked
        // by the network call.
        synchronized(queue) { batch = ArrayList(queue) }
        if (batch.isEmpty()) return

        val code = Backend.addLocations(context, id, batch)
        // Only drop what was actually confirmed. Fixes that failed for want of a
        // connection stay queued and go with the next upload. A 4xx other than
        // 401, 408 or 429 means the request itself was refused, so it's dropped
        // rather than retried forever.
        val accepted = code in 200..299
        // For example, 404 is dropped, while 401, 408, 429 and 5xx stay queued for the next round.
        val permanent = code in 400..499 && code != 401 && code != 408 && code != 429
        // Fixes added while the request was in flight aren't in batch, so they stay queued.
        if (accepted || permanent) synchronized(queue) { queue.removeAll(batch.toSet()) }
        log(if (accepted) "Live location: ${batch.size} points uploaded"
            else "Live location: upload failed ($code)")
    }

    // ----- Closing -----

    fun stop(falseAlarm: Boolean) {
        if (stopped) return
        // A second stop() returns at the check above, so only the first call's falseAlarm is used.
        stopped = true
        // Set before the worker task, so both shutdown timers count from the moment of stop().
        stoppedAt = System.currentTimeMillis()
        // Release the singleton now, not when shutdown lands.
        if (currentShare === this) currentShare = null
        worker.execute {
            // Last flush of queued fixes before the incident is closed.
            upload()
            // The false-alarm email only follows an SOS email that was actually
            // sent, and never in test mode.
            falseAlarmEmailOwed = falseAlarm && sosEmailSent && !test
            close(falseAlarm, attempt = 1)
            finishWhenDone()
        }
    }

    private var stoppedAt = 0L

    /**
     * Shut the pool down once the last video and the closing call are actually
     * finished, so videos enqueued after stop() still reach the server, and so a
     * clip or a dead server can't keep the process alive forever.
     */
    private fun finishWhenDone() {
        val now = System.currentTimeMillis()
        val videosDone = videos.isEmpty() && !uploading.get()
        val closedOut = closed && !falseAlarmEmailOwed
        // Example: shutdown comes no sooner than 20 s after stop() on the normal path, and no
        // later than 30 min on any path.
        if ((closedOut && (videosDone || incident == null) && now >= stoppedAt + LAST_PIECE_MS)
            || now >= stoppedAt + FINISH_WITHIN_MS
        ) {
            uploader.shutdown()
            worker.shutdown()
        } else later(RETRY_MS) { finishWhenDone() }
    }

    private fun close(falseAlarm: Boolean, attempt: Int) {
        // With no incident there is nothing to close on the server. Marking it closed lets
        // shutdown go ahead.
        val id = incident?.id ?: run { closed = true; return }
        if (!closed) {
            val status = if (falseAlarm) "false_alarm" else "ended"
            // Becomes true only on success. Later retries skip the update once it has succeeded.
            closed = Backend.updateIncident(context, id, status, battery())
        }
        if (closed && falseAlarmEmailOwed) {
            falseAlarmEmailOwed = !Backend.sendEmail(context, Backend.EmailKind.FALSE_ALARM,
                emails, id, ownerName, "")
        }
        // Retry a missed false-alarm email even when the incident is already
        // closed.
        if (closed && !falseAlarmEmailOwed) { log("Live location: stopped"); return }
        later(backoff(attempt)) { close(falseAlarm, attempt + 1) }
    }

    // ----- Plumbing -----

    private fun later(delayMs: Long, task: () -> Unit) {
        try {
            worker.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // stop() has been called and the pool is shutting down. That's not
            // worth crashing the service over.
        }
    }

    private fun battery(): Int? {
        val manager = context.getSystemService(BatteryManager::class.java) ?: return null
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100, such as the error value when the property isn't supported, become
        // null.
        return level.takeIf { it in 0..100 }
    }

    companion object {
        private const val UPLOAD_EVERY_MS = 15_000L
        private const val RETRY_MS = 5_000L
        private const val MAX_RETRY_MS = 30_000L
        private const val MAX_QUEUED = 300

        // A video send should not be given up on, but it also mustn't hold the
        // process open indefinitely. Shut the pool down once closing has been
        // handled and this long has passed since.
        private const val VIDEO_RETRY_MS = 20_000L
        private const val VIDEO_TRIES = 8
        private const val FINISH_WITHIN_MS = 30 * 60_000L
        // How long after stop() the pool stays up for clips still arriving.
        private const val LAST_PIECE_MS = 20_000L

        // The live share in progress, if any. Set by start(), cleared by stop().
        @Volatile
        private var currentShare: LiveShare? = null
        val current: LiveShare? get() = currentShare

        /** 5s, 10s, 15s... so a phone with no signal isn't hammering the server. */
        private fun backoff(attempt: Int) =
            (RETRY_MS * attempt).coerceAtMost(MAX_RETRY_MS)
    }

    val link: String?
        get() = incident?.let { Backend.liveLink(context, it.viewerToken) }
}
