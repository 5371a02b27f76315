/*
 * Tests the live sharing of an SOS through a local backend server. It covers the incident created
 * there, the link in the SMS, the emails, the false-alarm close with its video upload, the test
 * message to the contacts, and which location uploads are retried. The app's network threads
 * really run, so await polls the condition while draining the main looper. It gives up after 20 s,
 * and its failure message prints the detection log.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.fenvobex.pocketguard.stubs.BackendServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** J9: the SOS shared live through the backend (the stand-in server), and the rules of its uploads. */
@RunWith(RobolectricTestRunner::class)
class LiveShareTest : GuardTest() {
    /**
     * A fresh server is started for each test and stopped in stopServer.
     */
    private val server = BackendServer().start().pointApp()

    @After fun stopServer() {
        server.stop()
        TestPhone.close()
    }

    /** Runs the main looper's due work until [done] holds, while the app's own threads talk to the server. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The 20 s limit is measured in real time, not looper time, because the server runs on
            // real threads.
            check(System.currentTimeMillis() < until) { "timed out; log:\n" + DetectionLog.asText() }
            Thread.sleep(20)
            // Runs the main looper's due work without moving its fake clock.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun sosSharesTheIncidentLive() {
        approve("+1 555 0100 11", emails = true)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        arm()
        GuardService.requestSos("test")
        // The share has a link once the server has created the incident, so the server holds
        // exactly one.
        await { LiveShare.current?.link != null }
        val incident = server.incidents.single()
        assertEquals("Rina" to "active", incident.ownerName to incident.status)

        // the link goes into the text, the contacts' addresses get the SOS email
        idle(5500)
        val time = Prefs.sosAlertTime(app)
        val link = server.url + "/live/" + incident.viewerToken
        // With no location, the SMS is the no-location text followed by the live link, split into
        // multipart pieces that are joined back here.
        assertEquals(s(R.string.alert_text_no_location, "Rina", time) + "\n" + s(R.string.alert_text_live, link),
            sms().lastSentMultipartTextMessageParams.parts.joinToString(""))
        await { server.emails.isNotEmpty() }
        assertEquals(BackendServer.Email("sos", listOf("c0@example.com"), incident.id, "Rina", time), server.emails.single())

        // stopped within 15 s: closed as a false alarm, with its email; the video piece is kept and uploaded
        GuardService.ownerStopSos()
        // All three come from background threads: the status change, the second email and the
        // video upload.
        await { incident.status == "false_alarm" && server.emails.size == 2 && server.videos.isNotEmpty() }
        assertEquals("false_alarm", server.emails[1].kind)
        val piece = History.load(app).first().videos.single()
        assertEquals(piece, server.videos.single().name)
        // The uploaded bytes must equal the piece kept in the videos folder.
        assertTrue(server.videos.single().bytes.contentEquals(java.io.File(History.videosDir(app), piece).readBytes()))
        // without location nothing else was sent
        assertTrue(server.fixes.isEmpty())
    }

    /**
     * The tall screen keeps the contacts card on screen, so its test button can be tapped.
     */
    @Config(qualifiers = "h4000dp") // the contacts card on screen
    @Test fun testMessageEmailsTheContacts() {
        approve("+1 555 0100 11", "017-1234-5678", emails = true)
        Prefs.setOnboarded(app, true)
        val screen = ComposeScreen()
        TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "triggers"))
        screen.idle()
        screen.tap(s(R.string.contacts_test))
        // without SMS permission the SMS app gets the text
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        await { server.emails.isNotEmpty() }
        // The test email goes to both contacts and has no incident id or time.
        assertEquals(BackendServer.Email("test", listOf("c0@example.com", "c1@example.com"), null, "Rina", ""),
            server.emails.single())
    }

    @Test fun locationUploadsAreKeptOnlyWhileTheyMayStillGo() {
        // a server answering the uploads with the code under test
        val paths = CopyOnWriteArrayList<String>()
        // Written by the test thread and read by the server's handler, which answers location
        // uploads with it.
        var code = 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            paths += path
            // Sign-up and incident creation succeed, location uploads get the current code, and
            // every other path gets 200.
            val (c, body) = when (path) {
                "/auth/v1/signup" -> 200 to """{"access_token":"t"}"""
                "/rest/v1/incidents" -> 201 to """[{"id":"i","viewer_token":"v"}]"""
                "/rest/v1/locations" -> code to "[]"
                else -> 200 to "{}"
            }
            ex.sendResponseHeaders(c, body.length.toLong())
            ex.responseBody.write(body.toByteArray())
            ex.close()
        }
        http.start()
        // Sets the first of BackendServer.PROPS to this server's address.
        System.setProperty(BackendServer.PROPS[0], "http://127.0.0.1:${http.address.port}")
        try {
            // sent or refused for good: dropped; otherwise tried again with the last upload
            for ((c, again) in listOf(201 to false, 404 to false, 400 to false, 401 to true, 408 to true, 429 to true, 503 to true)) {
                code = c
                paths.clear()
                val share = LiveShare(app, "Rina", emptyList()) {}
                share.addFix(23.8, 90.4, 5f)
                share.start({})
                await { "/rest/v1/locations" in paths }
                share.stop(falseAlarm = false)
                await { "/rest/v1/rpc/update_incident" in paths }
                // The failure message names the HTTP code under test.
                assertEquals("HTTP $c", if (again) 2 else 1, paths.count { it == "/rest/v1/locations" })
                share.discard() // no later upload once this server is gone
            }
        } finally {
            // stop(0) shuts the server down with no delay.
            http.stop(0)
        }
    }
}
