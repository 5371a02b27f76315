package com.fenvobex.pocketguard

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/** What to do with the evidence once it's been taken. */
object MediaActions {
    private const val ALBUM = "Pocket Guard"

    fun isVideo(file: File) = file.extension.equals("mp4", ignoreCase = true)

    private fun mime(file: File) = if (isVideo(file)) "video/mp4" else "image/jpeg"

    // Files live in app-private storage, which other apps can't read without a
    // FileProvider.
    private fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    /** Opens the file in another app through a chooser. */
    fun open(context: Context, file: File) {
        // Grants the receiving app read access to this content URI only.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri(context, file), mime(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, context.getString(R.string.history_open_with))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NEW_TASK lets a non-Activity context start the chooser. runCatching swallows the failure
        // when no app can open the file.
        runCatching { context.startActivity(chooser) }
    }

    /** Shares the files through the system share sheet. */
    fun share(context: Context, files: List<File>) {
        if (files.isEmpty()) return
        // Only videos, only photos, or a mix of both.
        val type = when {
            files.all { isVideo(it) } -> "video/mp4"
            // A mix of video and photo only shares under the wildcard type.
            files.any { isVideo(it) } -> "*/*"
            else -> "image/jpeg"
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType(type)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { uri(context, it) }))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching {
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Below Android 10, saving to shared storage needs the storage permission. */
    val needsPermission: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Saves copies to the phone's gallery.
     *
     * Returns how many were actually saved.
     */
    fun saveToPhone(context: Context, files: List<File>): Int =
        files.count { runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveQ(context, it) else saveLegacy(context, it) }.getOrDefault(false) }

    private fun saveQ(context: Context, file: File): Boolean {
        val video = isVideo(file)
        // The same string is stored as RELATIVE_PATH and used in the duplicate query below.
        val dir = (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
            "/$ALBUM/"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime(file))
            put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
            put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified())
            // A pending entry stays hidden from other apps until the copy finishes and the flag is
            // cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val resolver = context.contentResolver

        // A file with this name already in the album was saved on an earlier
        // tap; don't save it a second time.
        val present = resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
            arrayOf(file.name, dir), null)?.use { it.count > 0 } ?: false
        // Counts as saved, so a repeated tap reports the same total.
        if (present) return true

        val uri = resolver.insert(collection, values) ?: return false
        return try {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: error("no stream")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            true
        } catch (_: Exception) {
            // Removes the half-written pending entry so it doesn't linger in the gallery.
            resolver.delete(uri, null, null)
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun saveLegacy(context: Context, file: File): Boolean {
        val base = Environment.getExternalStoragePublicDirectory(
            if (isVideo(file)) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        val dir = File(base, ALBUM).apply { mkdirs() }
        // Unlike saveQ, this overwrites a same-named file rather than skipping it.
        val target = file.copyTo(File(dir, file.name), overwrite = true)
        // A filesystem copy is invisible to the gallery until the scanner finds it.
        MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf(mime(file)), null)
        // Returns before the scan finishes, because scanFile runs asynchronously.
        return true
    }
}
