// Stand-in for the app's online backend (the server Backend talks to), in memory on
// 127.0.0.1 at a free port: anonymous sign-in, incidents, location fixes, video pieces,
// emails, account deletion and the live page.
package com.fenvobex.pocketguard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in backend server; [pointApp] points Backend at it. */
class BackendServer(val key: String = "stand-in-key") {
    data class Incident(
        val id: String, val viewerToken: String, val user: String, val ownerName: String,
        @Volatile var status: String, @Volatile var battery: Int?,
    )
    data class Fix(val incidentId: String, val lat: Double, val lng: Double, val accuracy: Double?, val at: Long)
    class Video(val incidentId: String, val name: String, val bytes: ByteArray)
    data class Email(val kind: String, val to: List<String>, val incidentId: String?, val ownerName: String, val time: String)

    /** Access token to user id, for the accounts still alive. */
    val users = java.util.concurrent.ConcurrentHashMap<String, String>()
    val deletedUsers = CopyOnWriteArrayList<String>()
    val incidents = CopyOnWriteArrayList<Incident>()
    val fixes = CopyOnWriteArrayList<Fix>()
    val videos = CopyOnWriteArrayList<Video>()
    val emails = CopyOnWriteArrayList<Email>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendServer {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (_: Exception) { runCatching { reply(ex, 500, "") } } finally { ex.close() }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        PROPS.forEach { System.clearProperty(it) }
    }

    /** Sets the system properties Backend reads, so the app talks to this server. */
    fun pointApp(): BackendServer {
        System.setProperty(PROPS[0], url)
        System.setProperty(PROPS[1], key)
        System.setProperty(PROPS[2], "$url/live/")
        return this
    }

    fun incident(id: String) = incidents.firstOrNull { it.id == id }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/live/")) return livePage(ex, path.removePrefix("/live/"))
        if (ex.requestHeaders.getFirst("apikey") != key) return reply(ex, 401, """{"message":"bad key"}""")
        val body = ex.requestBody.readBytes()
        if (path == "/auth/v1/signup") {
            val token = UUID.randomUUID().toString()
            val id = UUID.randomUUID().toString()
            users[token] = id
            return reply(ex, 200, JSONObject().put("access_token", token).put("user", JSONObject().put("id", id)).toString())
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = users[token] ?: return reply(ex, 401, """{"message":"not signed in"}""")
        when {
            path == "/rest/v1/incidents" -> {
                val json = JSONObject(String(body))
                val incident = Incident(UUID.randomUUID().toString(), UUID.randomUUID().toString(), user,
                    json.optString("owner_name"), json.optString("status", "active"), battery(json))
                incidents += incident
                reply(ex, 201, JSONArray().put(JSONObject().put("id", incident.id)
                    .put("viewer_token", incident.viewerToken).put("status", incident.status)).toString())
            }
            path == "/rest/v1/rpc/update_incident" -> {
                val json = JSONObject(String(body))
                val incident = incident(json.getString("incident_id")) ?: return reply(ex, 404, "{}")
                incident.status = json.getString("status")
                battery(json)?.let { incident.battery = it }
                reply(ex, 200, "{}")
            }
            path == "/rest/v1/locations" -> {
                val rows = JSONArray(String(body))
                val list = (0 until rows.length()).map { rows.getJSONObject(it) }
                if (list.any { incident(it.getString("incident_id")) == null }) return reply(ex, 404, "{}")
                fixes += list.map {
                    Fix(it.getString("incident_id"), it.getDouble("lat"), it.getDouble("lng"),
                        if (it.has("accuracy")) it.getDouble("accuracy") else null, it.getLong("recorded_at"))
                }
                reply(ex, 201, "[]")
            }
            path.startsWith("/storage/v1/object/videos/") -> {
                val (id, name) = path.removePrefix("/storage/v1/object/videos/").split("/", limit = 2)
                if (incident(id) == null) return reply(ex, 404, "{}")
                videos += Video(id, name, body)
                reply(ex, 200, JSONObject().put("Key", path).toString())
            }
            path == "/functions/v1/send-email" -> {
                val json = JSONObject(String(body))
                val to = json.getJSONArray("to")
                emails += Email(json.getString("kind"), (0 until to.length()).map { to.getString(it) },
                    json.optString("incident_id").ifEmpty { null }, json.optString("owner_name"), json.optString("time"))
                reply(ex, 200, "{}")
            }
            path == "/functions/v1/delete-account" -> {
                users.remove(token)
                deletedUsers += user
                reply(ex, 200, "{}")
            }
            else -> reply(ex, 404, "{}")
        }
    }

    private fun battery(json: JSONObject) = if (json.has("battery")) json.getInt("battery") else null

    private fun livePage(ex: HttpExchange, token: String) {
        val incident = incidents.firstOrNull { it.viewerToken == token }
            ?: return reply(ex, 404, "<html><body>No such incident</body></html>", "text/html")
        val fix = fixes.lastOrNull { it.incidentId == incident.id }
        val where = fix?.let { "${it.lat},${it.lng} (±${it.accuracy ?: "?"} m) at ${it.at}" } ?: "no location yet"
        reply(ex, 200, "<html><body><h1>${incident.ownerName}</h1><p>Status: ${incident.status}</p>" +
            "<p>Battery: ${incident.battery ?: "?"}%</p><p>Location: $where</p></body></html>", "text/html")
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        val PROPS = listOf("pocketguard.backend.url", "pocketguard.backend.key", "pocketguard.live.url")
    }
}
