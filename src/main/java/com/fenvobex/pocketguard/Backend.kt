/*
 * Talks to a REST, storage, RPC and function API over HttpURLConnection, with the base URL and key
 * read from system properties that fall back to build values. Every authenticated request first
 * gets a token from session(). session() reuses the token kept in device-protected preferences, or
 * signs up anonymously and stores the new one. call() is the single path to the network. A 401
 * there erases the stored token, so the next request signs up again, and any exception becomes the
 * -1 status with no body.
 */
package com.fenvobex.pocketguard

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's client of its online server: anonymous sign-in, incidents with their
 * location fixes and video, and the emails the server sends to the contacts.
 *
 * Every call blocks, so callers run it off the main thread. Failures come back as
 * null, false or the HTTP status, never as an exception.
 *
 * The system properties pocketguard.backend.url, pocketguard.backend.key and
 * pocketguard.live.url override the build's server (used to point runs at a local server).
 */
object Backend {
    /**
     * The viewer token is what liveLink appends to the live page address.
     */
    data class Incident(val id: String, val viewerToken: String)

    /** Value equality matters: LiveShare removes sent fixes by equality. */
    data class Fix(val lat: Double, val lng: Double, val accuracy: Float?, val at: Long)

    /**
     * Sent as its lowercase name, so FALSE_ALARM goes out as "false_alarm".
     */
    enum class EmailKind { TEST, SOS, FALSE_ALARM }

    /** Status reported when no answer came back; LiveShare keeps the fixes and retries. */
    private const val NO_ANSWER = -1
    private const val PLACEHOLDER_KEY = "YOUR_SUPABASE_KEY"

    /**
     * Read on every request, so a property set at run time applies to the next call. Trailing
     * slashes are stripped because every path starts with one; a base ending in a slash would
     * otherwise give a double slash.
     */
    private fun url() = System.getProperty("pocketguard.backend.url", BuildConfig.SUPABASE_URL).trimEnd('/')
    private fun key() = System.getProperty("pocketguard.backend.key", BuildConfig.SUPABASE_KEY)

    /** True when the build (or the override) carries a real key. */
    fun configured(@Suppress("UNUSED_PARAMETER") context: Context) =
        key().isNotBlank() && key() != PLACEHOLDER_KEY

    /** Configured and the user has live location on. */
    fun enabled(context: Context) = configured(context) && Prefs.liveLocation(context)

    /** Signs in anonymously unless a session is already stored. True when there is one. */
    fun signIn(context: Context) = session(context) != null

    /**
     * Creates an active incident row. With the return=representation header, the server answers
     * with the inserted rows as an array, and the id and viewer_token of the first row are taken.
     * A non-2xx status, a parse failure or a missing field gives null.
     */
    fun openIncident(context: Context, ownerName: String, battery: Int?): Incident? = runCatching {
        // JSONObject.put with a null value removes the key, so a null battery is left out of the
        // body rather than sent as null.
        val body = JSONObject().put("owner_name", ownerName).put("battery", battery).put("status", "active")
        val (code, text) = call(context, "POST", "/rest/v1/incidents", body)
        if (code !in 200..299) return null
        val row = JSONArray(text).getJSONObject(0)
        Incident(row.getString("id"), row.getString("viewer_token"))
    }.getOrNull()

    /** Returns the HTTP status, or [NO_ANSWER] when the server couldn't be reached. */
    fun addLocations(context: Context, id: String, fixes: List<Fix>): Int {
        // One row per fix, each tagged with the same incident id, so the whole batch goes in a
        // single insert.
        val rows = JSONArray()
        // A null accuracy leaves the key out. The timestamp is sent unchanged as recorded_at.
        for (f in fixes) rows.put(JSONObject().put("incident_id", id).put("lat", f.lat).put("lng", f.lng)
            .put("accuracy", f.accuracy?.toDouble()).put("recorded_at", f.at))
        // -1 also comes back when no session could be had, because call() returns it before
        // opening any connection.
        return call(context, "POST", "/rest/v1/locations", rows).first
    }

    /**
     * Streams the file as the body into the videos bucket, under a folder named by the incident
     * id, and keeps the file's own name.
     */
    fun uploadVideo(context: Context, id: String, file: File) =
        call(context, "POST", "/storage/v1/object/videos/$id/${file.name}", file, "video/mp4").first in 200..299

    fun updateIncident(context: Context, id: String, status: String, battery: Int?): Boolean {
        val body = JSONObject().put("incident_id", id).put("status", status).put("battery", battery)
        // Goes through an RPC endpoint rather than a table update, passing the id, status and
        // battery as its arguments.
        return call(context, "POST", "/rest/v1/rpc/update_incident", body).first in 200..299
    }

    fun sendEmail(
        context: Context, kind: EmailKind, emails: List<String>,
        incidentId: String?, ownerName: String, time: String,
    ): Boolean {
        // The recipients become a JSON array. A null incidentId is dropped from the body by put.
        val body = JSONObject().put("kind", kind.name.lowercase()).put("to", JSONArray(emails))
            .put("incident_id", incidentId).put("owner_name", ownerName).put("time", time)
        return call(context, "POST", "/functions/v1/send-email", body).first in 200..299
    }

    /** Deletes the server account and forgets the session. True when there is nothing left. */
    fun deleteAccount(context: Context): Boolean {
        // No stored token means no account was made or it is already gone, so no request is sent
        // and the result counts as success.
        if (store(context).getString("access_token", null) == null) return true
        val ok = call(context, "POST", "/functions/v1/delete-account", JSONObject()).first in 200..299
        // The token is removed only on success, so a failed delete can be retried with the same
        // session.
        if (ok) store(context).edit().remove("access_token").apply()
        return ok
    }

    /**
     * Plain concatenation: no separator is added between the page address and the token.
     */
    fun liveLink(@Suppress("UNUSED_PARAMETER") context: Context, token: String) = livePage() + token

    private fun livePage() = System.getProperty("pocketguard.live.url", BuildConfig.LIVE_PAGE_URL)

    /** The session lives in device-protected storage, so it works before the first unlock. */
    private fun store(context: Context) =
        context.createDeviceProtectedStorageContext().getSharedPreferences("backend", Context.MODE_PRIVATE)

    /**
     * Synchronized, so two threads that both find no token don't both sign up and store different
     * sessions.
     */
    @Synchronized
    private fun session(context: Context): String? {
        store(context).getString("access_token", null)?.let { return it }
        // Sign-up runs with auth off. call() then sends the key itself as the bearer and does not
        // call session() back, which avoids recursion.
        val (code, text) = call(context, "POST", "/auth/v1/signup", JSONObject(), auth = false)
        if (code !in 200..299) return null
        // With no body, text!! throws inside runCatching, which also ends as null.
        val token = runCatching { JSONObject(text!!).getString("access_token") }.getOrNull() ?: return null
        store(context).edit().putString("access_token", token).apply()
        return token
    }

    /** One request with the key header and the session; body is JSON or a file. */
    private fun call(
        context: Context, method: String, path: String, body: Any,
        type: String = "application/json", auth: Boolean = true,
    ): Pair<Int, String?> {
        // With auth on, a missing session ends the call before any connection and is reported as
        // no answer.
        val token = if (auth) session(context) ?: return NO_ANSWER to null else key()
        return try {
            val c = URL(url() + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15_000
            // 15 s are allowed to connect and 60 s for each read of the reply.
            c.readTimeout = 60_000
            c.setRequestProperty("apikey", key())
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Content-Type", type)
            // Asks the REST API to send back the written rows, which openIncident parses.
            c.setRequestProperty("Prefer", "return=representation")
            c.doOutput = true
            if (body is File) {
                // Fixed-length streaming sends the file without first buffering all of it in
                // memory.
                c.setFixedLengthStreamingMode(body.length())
                c.outputStream.use { out -> body.inputStream().use { it.copyTo(out) } }
            } else {
                // Kotlin encodes the text as UTF-8, and the fixed length is the byte count rather
                // than the character count, so non-ASCII text is sized correctly.
                val bytes = body.toString().toByteArray()
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            }
            val code = c.responseCode
            // An expired or deleted session: forget it, so the next call signs in afresh.
            if (code == 401 && auth) store(context).edit().remove("access_token").apply()
            // Error bodies are read from errorStream. Either stream may be null, which gives a
            // null text.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            c.disconnect()
            code to text
        } catch (_: Exception) {
            // A timeout, a malformed URL or any other exception maps to -1.
            NO_ANSWER to null
        }
    }
}
