package com.fenvobex.pocketguard

import android.content.Context
import android.os.UserManager
import android.util.Log
import androidx.lifecycle.LifecycleOwner

/**
 * Owns one guard session: starts the [Incident], captures photos or SOS video
 * as the guard escalates, and closes the incident when the guard stops.
 * Camera access is gated on the user being unlocked.
 */
class IncidentRecorder(
    private val context: Context,
    owner: LifecycleOwner,
    /** Called when the camera is free again after an escalation. */
    private val onCameraFree: () -> Unit,
) {
    private val camera = IntruderCamera(context, owner)
    private val video = SosVideo(context, owner)

    private var current: Incident? = null
    private var sosRecording = false

    /** Starts an incident. A no-op while one is running. */
    fun begin(trigger: Trigger) {
        if (current != null) return
        val now = System.currentTimeMillis()
        val incident = Incident(id = now, startedAt = now, trigger = trigger)
        History.save(context, incident)
        current = incident
    }

    /**
     * The guard escalated mid-session. `SOS` starts SOS recording unless one
     * is already running; other triggers take intruder photos.
     */
    fun escalate(trigger: Trigger) {
        val incident = current ?: run {
            // An incident must exist before escalating.
            begin(trigger)
            current!!
        }
        // An incident escalates only once. The one exception is an SOS arriving while no SOS
        // recording runs, such as after a photo escalation or an SOS skipped while the user was
        // locked.
        if (incident.escalated && !(trigger == Trigger.SOS && !sosRecording)) return
        incident.escalated = true
        // Saved before any capture starts, so the escalation is on record even if no photo or
        // video ever arrives.
        History.save(context, incident)

        val unlocked = context.getSystemService(UserManager::class.java).isUserUnlocked

        if (trigger == Trigger.SOS) {
            if (!unlocked) return // no camera before the user is unlocked
            sosRecording = true
            // Cancelling runs the burst's onDone, so photos already taken are still added to this
            // incident.
            camera.cancel() // free the camera; a pending photo burst would collide
            val live = LiveShare.current
            val base = "s${incident.id}"
            // The callback holds this incident, so a video finishing after end() is still added to
            // it and saved again.
            video.start(History.videosDir(context), base, live != null) { file ->
                incident.videos.add(file.name)
                History.save(context, incident)
                // Share exactly the file that was saved locally.
                live?.addVideo(file)
            }
        } else if (Prefs.intruderPhotos(context) && unlocked) {
            camera.capture(History.photosDir(context), "i${incident.id}", PHOTOS) { files ->
                Log.i("PocketGuard", "intruder photos saved: ${files.size}")
                incident.photos.addAll(files.map { it.name })
                History.save(context, incident)
                onCameraFree()
            }
        } else {
            onCameraFree()
        }
    }

    enum class Outcome { OWNER_STOPPED, FLICKER }

    /**
     * The guard stopped. Closes the incident exactly once; a stop without an
     * incident is ignored.
     */
    fun end(outcome: Outcome) {
        // Runs before the null check, so recording stops even when there is no incident.
        video.stop() // stops SOS recording on every stop path
        sosRecording = false
        val incident = current ?: return
        // Cleared first, so a second end() returns early and the incident is closed once.
        current = null
        incident.endedAt = System.currentTimeMillis()
        incident.ownerStopped = outcome == Outcome.OWNER_STOPPED
        incident.flicker = outcome == Outcome.FLICKER
        History.save(context, incident)
    }

    companion object {
        /**
         * Photos per intruder burst.
         */
        private const val PHOTOS = 2
    }
}
