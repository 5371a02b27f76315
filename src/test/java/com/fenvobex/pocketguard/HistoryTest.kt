/*
 * Tests the incident history, both on screen and in storage. The History tab test checks the
 * listing and the open, share, save-to-gallery and clear actions through the composed screen; the
 * second test covers History's save, load and prune. file writes a real 8×8 JPEG, so saved files
 * have content for byte comparisons. freshFileProvider clears FileProvider's root cache before
 * each test, and close shuts TestPhone after it. chosen unwraps the chooser the app started to
 * reach its target intent.
 */
package com.fenvobex.pocketguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each file is a real JPEG, so it is non-empty and its bytes can be checked after a save to
     * the gallery.
     */
    private fun file(dir: File, name: String) = File(dir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    // FileProvider keeps the roots it read in a static cache, which would still name an earlier test's files folder.
    @After fun close() = TestPhone.close()

    /**
     * sCache is FileProvider's private static map, so it is reached through reflection.
     */
    @Before fun freshFileProvider() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The chooser's target (open: VIEW, share: SEND_MULTIPLE) of the next started activity. */
    @Suppress("DEPRECATION")
    private fun chosen(): Intent = shadowOf(app).nextStartedActivity.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        // The target intent of the chooser is carried in EXTRA_INTENT.
        it.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** J15: incidents newest first with their details and media; open, share, save; clear with confirmation. */
    @Config(qualifiers = "h1500dp")
    @Test fun historyTabShowsActsOnAndClearsIncidents() {
        val now = System.currentTimeMillis()
        val photos = listOf("i1_0.jpg", "i1_1.jpg").map { file(History.photosDir(app), it) }
        val clips = listOf("s1_0.mp4", "s1_1.mp4").map { file(History.videosDir(app), it) }
        // Incident 1 started two hours ago and ended 12,500 ms later, which the list shows as 12
        // (history_owner_stopped with 12).
        History.save(app, Incident(1, now - 7_200_000, Trigger.POCKET_REMOVAL, escalated = true,
            endedAt = now - 7_187_500, ownerStopped = true,
            photos = photos.map { it.name }.toMutableList(), videos = clips.map { it.name }.toMutableList()))
        // Incident 2 is an hour old, so it is newer and must be listed first.
        History.save(app, Incident(2, now - 3_600_000, Trigger.CHARGER_UNPLUGGED, endedAt = now - 3_590_000))
        Prefs.setOnboarded(app, true)
        val screen = ComposeScreen()
        val activity = TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "history")).get()
        val photo = app.getString(R.string.history_photo)
        // Waits up to 40 × 50 ms for both photo labels to appear, with the screen idled between
        // checks.
        repeat(40) { if (screen.texts().count { it == photo } < 2) { Thread.sleep(50); screen.idle() } }
        // The thumbnails, decoded off the main thread, are laid out when a frame is drawn, which Robolectric doesn't do.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }

        val texts = screen.texts()
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val expected = listOf(
            app.getString(R.string.trigger_charger), format.format(Date(now - 3_600_000)),
            app.getString(R.string.history_level_warning), app.getString(R.string.history_disarmed),
            app.getString(R.string.trigger_pocket), format.format(Date(now - 7_200_000)),
            app.getString(R.string.history_level_siren), app.getString(R.string.history_owner_stopped, 12),
            photo, photo,
            app.getString(R.string.history_play, 1), app.getString(R.string.history_play, 2),
        )
        // Filtering the screen's texts keeps their order, so the check covers both order and
        // presence; the full text list is the failure message.
        assertEquals(texts.toString(), expected, texts.filter { it in expected })

        // The content URI that FileProvider is expected to give for a file in the incidents
        // folders.
        fun uri(f: File) = Uri.parse("content://${app.packageName}.files/incidents/${f.parentFile!!.name}/${f.name}")
        screen.tap(photo)
        // Tapping the photo label opens the second photo in a VIEW chooser.
        chosen().let { assertEquals(Intent.ACTION_VIEW to uri(photos[1]), it.action to it.data) }
        screen.tap(app.getString(R.string.history_play, 2))
        chosen().let { assertEquals("video/mp4" to uri(clips[1]), it.type to it.data) }
        screen.tap(app.getString(R.string.history_share))
        @Suppress("DEPRECATION")
        chosen().let { assertEquals((photos + clips).map(::uri), it.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)) }

        // The gallery's storage (MediaStore's provider) is not on this machine: its first four inserts get streams here.
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Streams are registered for ids 1 to 4, two images and then two videos, in the order the
        // save is expected to insert them.
        val gallery = listOf(images, images, movies, movies).mapIndexed { i, collection ->
            ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(collection, "${i + 1}"), it) }
        }
        screen.tap(app.getString(R.string.history_save))
        // Waits up to 40 × 50 ms for the toast, since the save runs off the main thread.
        repeat(40) { if (ShadowToast.getLatestToast() == null) { Thread.sleep(50); screen.idle() } }
        assertEquals(app.getString(R.string.history_saved, 4), ShadowToast.getTextOfLatestToast())
        assertEquals((photos + clips).map { it.name },
            shadowOf(app.contentResolver).insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // Each gallery stream must hold the exact bytes of its source file.
        assertEquals((photos + clips).map { it.readBytes().toList() }, gallery.map { it.toByteArray().toList() })

        screen.tap(app.getString(R.string.history_clear))
        // The first tap on clear only asks for confirmation and leaves every file in place.
        assertTrue(screen.shows(app.getString(R.string.history_clear_confirm)))
        assertTrue((photos + clips).all { it.exists() })
        screen.tap(app.getString(R.string.history_clear))
        // The second tap empties the list and deletes the photo and video files.
        assertTrue(screen.shows(app.getString(R.string.history_empty)))
        assertFalse((photos + clips).any { it.exists() })
    }

    /** Issue 6: saved (an id saved again replaces it), loaded newest first, old ones pruned with their files. */
    @Test fun historySavesReplacesAndPrunes() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // The incidents are 31 and 29 days old, on either side of the cut-off this test expects
        // prune to apply.
        val old = Incident(1, now - 31 * day, Trigger.AIRPLANE_MODE,
            photos = mutableListOf(file(History.photosDir(app), "old.jpg").name),
            videos = mutableListOf(file(History.videosDir(app), "old.mp4").name))
        val kept = Incident(2, now - 29 * day, Trigger.SOS, videos = mutableListOf(file(History.videosDir(app), "kept.mp4").name))
        val version = History.version.value
        History.save(app, kept)
        History.save(app, old)
        History.save(app, kept.copy(escalated = true))
        // Each save, including the replacing one, raises History.version by 1.
        assertEquals(version + 3, History.version.value)
        // Saving id 2 again replaces its entry, so there are two entries, newest first.
        assertEquals(listOf(kept.copy(escalated = true), old), History.load(app))

        History.prune(app)
        assertEquals(listOf(2L), History.load(app).map { it.id })
        assertFalse(File(History.photosDir(app), "old.jpg").exists() || File(History.videosDir(app), "old.mp4").exists())
        // Prune removes the old incident and its photo and video, and keeps the newer one's file.
        assertTrue(File(History.videosDir(app), "kept.mp4").exists())
    }
}
