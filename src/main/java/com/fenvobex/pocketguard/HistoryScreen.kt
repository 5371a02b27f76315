/*
 * Shows the incident history and lets the user clear it, view stored media, and save or share that
 * media. HistoryScreen reloads the list from History whenever History.version emits a new value.
 * It renders one IncidentCard per incident, and deleting everything needs a confirmation dialog.
 * Each card lists only the photo and video files that still exist on disk. Thumbnails are decoded
 * off the main thread at reduced size and turned upright from EXIF. Saving runs on the IO
 * dispatcher and may request storage permission first.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The incident log, one [IncidentCard] per recorded incident.
 */
@Composable
fun HistoryScreen() {
    val context = LocalContext.current
    val version by History.version.collectAsState() // reload whenever the history changes
    // Keyed on version, so History.load reruns only when the version changes; other recompositions
    // reuse the same list.
    val incidents = remember(version) { History.load(context) }
    // Saveable so an open confirmation dialog survives configuration changes such as rotation.
    val confirmClear = rememberSaveable { mutableStateOf(false) }

    TabPage(
        title = stringResource(R.string.history_title),
        actions = {
            if (incidents.isNotEmpty()) {
                // Appears only when there is something to clear, and it only opens the dialog;
                // nothing is deleted until the user confirms.
                CircleIconButton(
                    R.drawable.ic_delete,
                    stringResource(R.string.history_clear),
                    onClick = { confirmClear.value = true },
                )
            }
        },
    ) {
        // For an empty list this card is the only content, because the forEach below then draws
        // nothing.
        if (incidents.isEmpty()) {
            EmptyCard(
                R.drawable.ic_shield,
                stringResource(R.string.history_empty),
            )
        }
        incidents.forEach { IncidentCard(it) }
    }

    // Deletion happens only from the confirm button, and the list redraws only if History.version
    // changes afterwards.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear.value = false
                        History.clear(context)
                    },
                ) { Text(stringResource(R.string.history_clear), color = Red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = Muted)
                }
            },
            title = {
                Text(
                    stringResource(R.string.history_clear_confirm),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = CardColor,
            titleContentColor = TextPrimary,
        )
    }
}

/**
 * The when is exhaustive, so adding a Trigger value needs a branch here. RESTARTED and POWER_MENU
 * share an icon, and TABLE_MOVED reuses the pocket icon.
 */
private fun icon(trigger: Trigger) = when (trigger) {
    Trigger.POCKET_REMOVAL -> R.drawable.ic_pocket
    Trigger.AIRPLANE_MODE -> R.drawable.ic_flight
    Trigger.CHARGER_UNPLUGGED -> R.drawable.ic_plug
    Trigger.EARBUDS_DISCONNECTED -> R.drawable.ic_headset
    Trigger.RESTARTED, Trigger.POWER_MENU -> R.drawable.ic_power
    Trigger.TABLE_MOVED -> R.drawable.ic_pocket
    Trigger.SOS -> R.drawable.ic_vibration
}

@Composable
private fun IncidentCard(incident: Incident) {
    val context = LocalContext.current
    // Remembered so each card builds its formatter once rather than on every recomposition.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    val level = if (incident.escalated) stringResource(R.string.history_level_siren)
    else stringResource(R.string.history_level_warning)
    val ended = incident.endedAt
    // Branch order matters: an ongoing incident wins first, and a TABLE_MOVED flicker must be
    // checked before the generic flicker. ownerStopped is reached only for non-flicker incidents.
    val outcome = when {
        ended == null -> stringResource(R.string.history_ongoing)
        incident.flicker && incident.trigger == Trigger.TABLE_MOVED ->
            stringResource(R.string.history_put_back)
        incident.flicker -> stringResource(R.string.history_flicker)
        // Elapsed seconds use truncating division: startedAt 10_000 and endedAt 42_500 give 32_500
        // / 1000 = 32.
        incident.ownerStopped -> stringResource(
            R.string.history_owner_stopped,
            ((ended - incident.startedAt) / 1000).toInt(),
        )
        else -> stringResource(R.string.history_disarmed)
    }
    // One cue colour drives both the icon tint and the level pill, so escalated incidents are red
    // throughout.
    val cue = if (incident.escalated) Red else Amber
    GlassCard {
        SettingRow(
            icon = icon(incident.trigger),
            title = stringResource(incident.trigger.labelRes()),
            value = format.format(Date(incident.startedAt)),
            tint = cue,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TagPill(level, cue)
            Text(outcome, color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        }
        // Media kept with the incident: photos render inline as
        // thumbnails, clips are listed as numbered play buttons.
        val photos = incident.photos.map { File(History.photosDir(context), it) }.filter { it.exists() }
        // Names whose files no longer exist are dropped silently, so a card can show fewer items
        // than the incident records.
        val videos = incident.videos.map { File(History.videosDir(context), it) }.filter { it.exists() }
        if (photos.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // Each thumbnail opens its own file through MediaActions.
                photos.forEach { file -> Thumbnail(file) { MediaActions.open(context, file) } }
            }
        }
        if (videos.isNotEmpty()) {
            Text(
                stringResource(R.string.sos_recordings),
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // Numbering is 1-based. The button shows only the number, so the semantics label
                // gives screen readers the full play string.
                videos.forEachIndexed { i, file ->
                    val label = stringResource(R.string.history_play, i + 1)
                    TextButton(
                        onClick = { MediaActions.open(context, file) },
                        modifier = Modifier.semantics {
                            contentDescription = label
                        },
                    ) { Text("▶ ${i + 1}", color = Lavender, fontSize = 14.sp) }
                }
            }
        }
        // Save what was taken or send it out. Offered once there is
        // anything to act on; a card with no media has nothing here.
        val media = photos + videos
        // Only files that passed the existence check are handed on, so save and share never see
        // missing files.
        if (media.isNotEmpty()) MediaButtons(media)
    }
}

@Composable
private fun MediaButtons(files: List<File>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    // The saving flag ignores repeated taps while a save is still running.
    fun save() {
        if (saving.value) return
        saving.value = true
        // The application context is captured so the background work and the toast do not hold on
        // to this composable's context.
        val appContext = context.applicationContext
        scope.launch {
            val saved = try {
                // saveToPhone returns a count of saved files, which is compared with files.size
                // below.
                withContext(Dispatchers.IO) {
                    MediaActions.saveToPhone(appContext, files)
                }
            } finally {
                saving.value = false
            }
            // Only a complete save is reported as saved.
            val message = if (saved == files.size) {
                appContext.getString(R.string.history_saved, saved)
            } else {
                appContext.getString(R.string.history_save_failed)
            }
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }
    }
    // Storage access is only asked for where MediaActions needs it.
    val askStorage = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) save() else Toast.makeText(context, R.string.history_save_failed, Toast.LENGTH_LONG).show() }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The permission check and prompt happen only when MediaActions.needsPermission is true;
        // otherwise save starts immediately.
        PillAction(
            text = stringResource(R.string.history_save),
            onClick = {
                if (MediaActions.needsPermission &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    askStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else save()
            },
        )
        // Sharing ignores the saving flag and asks for no permission.
        PillAction(text = stringResource(R.string.history_share), onClick = { MediaActions.share(context, files) })
    }
}

@Composable
private fun Thumbnail(file: File, onClick: () -> Unit) {
    // Decoded off the main thread; nothing is shown until the bitmap is ready.
    val image = remember(file) { mutableStateOf<ImageBitmap?>(null) }
    // The effect is keyed on file, so decoding restarts if a different file is passed, and its
    // result replaces the remembered state.
    LaunchedEffect(file) {
        image.value = withContext(Dispatchers.IO) { decodeUpright(file)?.asImageBitmap() }
    }
    // Until decoding finishes, or if it fails, this composable emits nothing, so the row shows no
    // placeholder.
    val bitmap = image.value ?: return

    Image(
        bitmap = bitmap,
        contentDescription = stringResource(R.string.history_photo),
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(112.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick),
    )
}

/**
 * Any exception, such as unreadable EXIF data, yields null, so that photo is simply never shown.
 */
private fun decodeUpright(file: File): Bitmap? = try {
    // A quarter-size decode is enough for a thumbnail.
    val options = BitmapFactory.Options().apply { inSampleSize = 4 }
    // decodeFile returns null for data it cannot decode, and the null check below carries that
    // through.
    val bitmap = BitmapFactory.decodeFile(file.path, options)
    // rotationDegrees gives the clockwise turn needed to show the image upright.
    val rotation = ExifInterface(file.path).rotationDegrees
    // An unrotated bitmap is returned as decoded, with no extra copy made.
    if (bitmap == null || rotation == 0) bitmap
    else bitmap.rotate(rotation)
} catch (e: Exception) {
    null
}

private fun Bitmap.rotate(degrees: Int): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    // Filtering is enabled, and width and height swap for 90 or 270 degrees: a 4000x3000 photo
    // decodes to 1000x750 and becomes 750x1000 after a 90-degree turn.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
