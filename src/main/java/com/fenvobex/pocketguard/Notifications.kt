/*
 * Builds and posts the app's notifications. createChannels registers three channels, status builds
 * the foreground-service notification from a Phase, and the show and cancel pairs post or remove
 * notices under fixed IDs. Most one-off notices go through the private notifyInfo, which
 * re-creates the channels first, so callers need no setup call. Each activity PendingIntent has
 * its own request code, so with FLAG_UPDATE_CURRENT two intents aimed at MainActivity never
 * overwrite each other's extras. Notices that share an ID replace one another: showRearm and
 * showInfo both use INFO_ID.
 */
package com.fenvobex.pocketguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import java.util.Date

/**
 * Notification channels + the persistent status notification we run the
 * foreground service with, plus the help alarm.
 */
object Notifications {

    /**
     * Once created, a channel ID persists on the device, and settings the user changes stay
     * attached to that ID, so renaming one creates a new channel.
     */
    private const val STATUS_CHANNEL = "guard_status"
    private const val ALARM_CHANNEL = "guard_alarm"
    private const val PROBLEMS_CHANNEL = "guard_problems"

    /**
     * The only public ID. Each ID is one slot in the shade, so posting again under an ID replaces
     * the earlier notice.
     */
    const val STATUS_ID = 1
    private const val ALARM_ID = 2
    private const val INFO_ID = 3
    private const val LOCK_WARNING_ID = 4
    private const val RESTORE_ID = 6
    private const val SCHEDULE_ID = 8
    private const val ARM_PROMPT_ID = 9

    /**
     * Calling this repeatedly is harmless. For an existing ID, createNotificationChannel only
     * updates the name, so importance, sound and DND settings set here apply only on the first
     * creation.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(
                STATUS_CHANNEL,
                context.getString(R.string.channel_status),
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // Silent, vibration-free channel that still shows on the lock screen and bypasses DND.
        nm.createNotificationChannel(
            NotificationChannel(
                ALARM_CHANNEL,
                context.getString(R.string.channel_alarm),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                PROBLEMS_CHANNEL,
                context.getString(R.string.channel_problems),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )

        // Removes a channel this method no longer creates, so it drops out of the system settings.
        // Deleting a channel that does not exist does nothing.
        nm.deleteNotificationChannel("guard_stealth")
    }

    /** The ongoing, low-importance status notification. */
    fun status(context: Context, phase: Phase): Notification {
        // Request code 0 belongs to the status tap, which plainly opens MainActivity.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show this at once instead of applying
        // the display delay newer Android versions may use for foreground services.
        val builder = NotificationCompat.Builder(context, STATUS_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(context.getString(phase.titleRes()))
            .setOngoing(true) // tied to the foreground service — cannot be swiped away
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // With public visibility, the full title and hint also show on the lock screen.
        builder.setContentText(context.getString(phase.hintRes()))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // SOS action only while armed and not already alarming.
        if (phase != Phase.OFF && !phase.isAlarm) {
            // Example: IN_POCKET and ON_TABLE get the SOS button, while OFF, WARNING and SIREN do
            // not.
            val sos = PendingIntent.getService(
                context, 7, GuardService.sosIntent(context),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                R.drawable.ic_warning, context.getString(R.string.action_sos), sos
            )
        }

        return builder.build()
    }

    /**
     * text is a string resource ID. Tapping opens MainActivity with arm set. The notice uses the
     * low-importance status channel, so it arrives without sound, and ARM_PROMPT_ID, so a newer
     * prompt replaces the old one.
     */
    fun showArmPrompt(context: Context, text: Int) {
        val tapResume = PendingIntent.getActivity(
            context,
            5,
            MainActivity.intent(
                context,
                arm = true
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        notifyInfo(
            context,
            text,
            tapResume,
            id = ARM_PROMPT_ID,
            channel = STATUS_CHANNEL
        )
    }

    /**
     * Posted under RESTORE_ID, so cancelRestore can remove it without touching the other notices.
     */
    fun showRestore(context: Context) {
        notifyInfo(
            context,
            R.string.notify_restore,
            PendingIntent.getActivity(
                context,
                6,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ),
            id = RESTORE_ID
        )
    }

    fun cancelRestore(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(RESTORE_ID)
    }

    /**
     * Uses the default INFO_ID, so it replaces, and is replaced by, any showInfo notice.
     */
    fun showRearm(context: Context) {
        val resume = PendingIntent.getActivity(
            context,
            2,
            MainActivity.intent(
                context,
                arm = true
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        notifyInfo(context, R.string.notify_rearm, resume)
    }

    /**
     * Tapping opens MainActivity with fixLock set. cancelLockWarning clears it through the same
     * ID.
     */
    fun showLockWarning(context: Context) {
        notifyInfo(
            context,
            R.string.notify_lock_not_instant,
            PendingIntent.getActivity(
                context,
                4,
                MainActivity.intent(
                    context,
                    fixLock = true
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ),
            id = LOCK_WARNING_ID
        )
    }

    fun cancelLockWarning(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(LOCK_WARNING_ID)
    }

    /** One-off notice, tapping it opens the app. */
    fun showInfo(context: Context, text: Int) {
        val open = PendingIntent.getActivity(
            context, 3,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        notifyInfo(context, text, open)
    }

    /**
     * Defaults to INFO_ID on the problems channel. The message goes in twice: as content text for
     * the collapsed view and as BigTextStyle so long text can be read when expanded. Auto-cancel
     * removes the notice once tapped.
     */
    private fun notifyInfo(
        context: Context,
        messageRes: Int,
        tap: PendingIntent,
        id: Int = INFO_ID,
        channel: String = PROBLEMS_CHANNEL
    ) {
        // Ensures the target channel exists even if createChannels has not yet run.
        createChannels(context)
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(messageRes))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(messageRes)))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(id, n)
    }

    /**
     * Only the schedule notices use this, with codes 20 and 21.
     */
    private fun openApp(context: Context, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            code,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * Each button's broadcast differs by its action string and its request code.
     */
    private fun scheduleAction(context: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, ScheduleActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * Follows the device's 12- or 24-hour setting, e.g. an instant at 18:30 local time shows as
     * 6:30 PM or 18:30.
     */
    private fun time(context: Context, instant: Long): String =
        DateFormat.getTimeFormat(context).format(Date(instant))

    fun showScheduleArmed(context: Context, until: Long) {
        createChannels(context)
        val text = context.getString(R.string.notify_schedule_armed, time(context, until))
        // setTimeoutAfter removes the notice when until passes, with a floor of one minute.
        // Example: if until is already 5 s in the past, the value is -5000, which is raised to 60
        // 000 ms.
        val notification = NotificationCompat.Builder(context, STATUS_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setTimeoutAfter((until - System.currentTimeMillis()).coerceAtLeast(60_000L))
            .setContentIntent(openApp(context, 20))
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(SCHEDULE_ID, notification)
    }

    /**
     * skipped chooses the message and removes the pause and skip buttons. This notice shares
     * SCHEDULE_ID with showScheduleArmed, so each replaces the other, and cancelSchedule clears
     * either one.
     */
    fun showSchedulePaused(context: Context, until: Long, skipped: Boolean) {
        createChannels(context)

        // Icon 0 gives a text-only button. When authRequired is true, the system asks the user to
        // unlock the device before the intent fires.
        fun action(textRes: Int, action: String, code: Int, authRequired: Boolean): NotificationCompat.Action =
            NotificationCompat.Action.Builder(
                0,
                context.getString(textRes),
                scheduleAction(context, action, code)
            )
                .setAuthenticationRequired(authRequired)
                .build()

        val text = context.getString(
            if (skipped) R.string.notify_schedule_skipped
            else R.string.notify_schedule_paused,
            time(context, until)
        )
        // Unlike the armed notice, this one has no auto-cancel and no timeout, so it stays until
        // replaced or cancelled. Only-alert-once keeps re-posts quiet.
        val builder = NotificationCompat.Builder(context, STATUS_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context, 21))
            .addAction(
                action(R.string.schedule_arm_now, ArmScheduler.ACTION_ARM_NOW, 22, false)
            )

        // Pause-more and skip are added only on Android 12 and later, where the unlock requirement
        // is available, and only when the schedule is not already skipped. Arm now never needs an
        // unlock and is always present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !skipped) {
            builder
                .addAction(
                    action(R.string.schedule_pause_more, ArmScheduler.ACTION_PAUSE_MORE, 23, true)
                )
                .addAction(
                    action(R.string.schedule_skip, ArmScheduler.ACTION_SKIP, 24, true)
                )
        }

        context.getSystemService(NotificationManager::class.java)
            .notify(SCHEDULE_ID, builder.build())
    }

    fun cancelSchedule(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(SCHEDULE_ID)
    }

    /** High-priority notification whose full-screen intent opens the alarm screen. */
    fun showAlarm(context: Context) {
        // NEW_TASK is required because this may run from a non-Activity context such as a service.
        val opener = Intent(context, AlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val full = PendingIntent.getActivity(
            context, 1, opener,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Reads the shared trigger to choose the wording: SOS gets the help strings, and any other
        // trigger gets the siren phase strings.
        val sos = GuardState.alarmTrigger.value == Trigger.SOS
        // PRIORITY_MAX and CATEGORY_ALARM rank the notice as an alarm. The full-screen intent can
        // open AlarmActivity over the lock screen, or otherwise show as heads-up.
        val n = NotificationCompat.Builder(context, ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(
                context.getString(if (sos) R.string.sos_title else R.string.phase_siren)
            )
            .setContentText(
                context.getString(if (sos) R.string.alarm_help_sub else R.string.phase_siren_hint)
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        val nm = context.getSystemService(NotificationManager::class.java)
        // Posted before the direct launch so the alarm stays reachable if the system blocks the
        // activity start, for example under background-start limits.
        nm.notify(ALARM_ID, n)

        // Best effort; the notification remains if this fails.
        try {
            context.startActivity(opener)
        } catch (_: Exception) {
            // no-op — notification remains
        }
    }

    /**
     * The alarm notice is ongoing, so it does not go away until this call removes it.
     */
    fun cancelAlarm(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(ALARM_ID)
    }
}
