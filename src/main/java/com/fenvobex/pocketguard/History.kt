/*
 * Keeps the incident list as one JSON array string in device-protected shared preferences, so it
 * can be read before the first unlock, and keeps photo and clip files in two folders under
 * filesDir. Every change reads the list with load, edits it in memory and hands it to store, which
 * re-sorts it, writes it and bumps version. The public methods are synchronized on the object, so
 * one method's load-modify-store can't interleave with another's.
 */
package com.fenvobex.pocketguard

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The incident log, kept as JSON in device-protected storage. Photos and
 * clips live in app-private folders under filesDir, which the FileProvider
 * paths cover; an incident only holds their file names.
 */
object History {
    private const val PREFS = "history"
    private const val KEY_LIST = "incidents"

    /** Incidents older than this are pruned, with their files. */
    private const val KEEP_MS = 30L * 24 * 60 * 60 * 1000

    private val _version = MutableStateFlow(0)

    /** Bumped on every change, so screens reload. */
    val version: StateFlow<Int> get() = _version

    private fun prefs(context: Context) =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both folders are created on every call, so callers can write into the returned folder at
     * once.
     */
    fun photosDir(context: Context) = File(context.filesDir, "photos").apply { mkdirs() }
    fun videosDir(context: Context) = File(context.filesDir, "videos").apply { mkdirs() }

    /** All incidents, newest first. Unreadable entries are skipped. */
    @Synchronized
    fun load(context: Context): List<Incident> {
        // A corrupt or absent blob gives an empty list rather than an error; a single bad entry,
        // such as an unknown trigger name, throws inside fromJson and is dropped.
        val arr = runCatching { JSONArray(prefs(context).getString(KEY_LIST, "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { i -> runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull() }
            .sortedByDescending { it.startedAt }
    }

    /** Inserts the incident, or replaces the one with the same id. */
    @Synchronized
    fun save(context: Context, incident: Incident) =
        store(context, load(context).filter { it.id != incident.id } + incident)

    /** Drops every incident and deletes all photos and clips. */
    @Synchronized
    fun clear(context: Context) {
        photosDir(context).listFiles()?.forEach { it.deleteRecursively() }
        videosDir(context).listFiles()?.forEach { it.deleteRecursively() }
        store(context, emptyList())
    }

    /** Drops incidents started more than [KEEP_MS] ago, with their files. */
    @Synchronized
    fun prune(context: Context) {
        val cutoff = System.currentTimeMillis() - KEEP_MS
        val (old, kept) = load(context).partition { it.startedAt < cutoff }
        // Returning early leaves storage and version untouched when nothing has expired.
        if (old.isEmpty()) return
        // Files are found by their stored names inside the two folders; a file already gone just
        // makes delete return false.
        old.forEach { incident ->
            incident.photos.forEach { File(photosDir(context), it).delete() }
            incident.videos.forEach { File(videosDir(context), it).delete() }
        }
        store(context, kept)
    }

    private fun store(context: Context, incidents: List<Incident>) {
        val arr = JSONArray()
        incidents.sortedByDescending { it.startedAt }.forEach { arr.put(toJson(it)) }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a load right after sees the new list.
        prefs(context).edit().putString(KEY_LIST, arr.toString()).apply()
        // The bump comes after the write, so collectors that reload read the stored list.
        _version.value++
    }

    /**
     * endedAt is written as JSON null while an incident is open, so the key stays present;
     * fromJson's isNull treats a missing key the same way.
     */
    private fun toJson(i: Incident) = JSONObject()
        .put("id", i.id)
        .put("startedAt", i.startedAt)
        .put("trigger", i.trigger.name)
        .put("escalated", i.escalated)
        .put("endedAt", i.endedAt ?: JSONObject.NULL)
        .put("ownerStopped", i.ownerStopped)
        .put("flicker", i.flicker)
        .put("photos", JSONArray(i.photos))
        .put("videos", JSONArray(i.videos))

    private fun fromJson(o: JSONObject) = Incident(
        id = o.getLong("id"),
        startedAt = o.getLong("startedAt"),
        trigger = Trigger.valueOf(o.getString("trigger")),
        escalated = o.optBoolean("escalated"),
        endedAt = if (o.isNull("endedAt")) null else o.getLong("endedAt"),
        ownerStopped = o.optBoolean("ownerStopped"),
        flicker = o.optBoolean("flicker"),
        photos = strings(o.optJSONArray("photos")),
        videos = strings(o.optJSONArray("videos")),
    )

    /**
     * With a null array the size is 0, so the lambda never runs and arr!! is never reached.
     */
    private fun strings(arr: JSONArray?) =
        MutableList(arr?.length() ?: 0) { arr!!.getString(it) }
}
