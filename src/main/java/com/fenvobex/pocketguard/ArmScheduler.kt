package com.fenvobex.pocketguard

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Turns the user's weekly [ArmSchedule] into guard state.
 *
 * The state it keeps:
 *  - [Prefs.armed] — is the guard watching, exactly as after a manual arm.
 *  - [Prefs.scheduleArmed] — it is on because the *schedule* armed it, so the occurrence end may
 *    disarm it.
 * Plus the pause timestamp, which keeps the schedule from arming until the pause or the current
 * occurrence ends.
 */
object ArmScheduler {

    /** Length of one schedule pause (15 minutes). */
    const val PAUSE_MS = 15 * 60 * 1000L

    /**
     * Action of the single recheck alarm that calls back into the scheduler.
     */
    const val ACTION_CHECK = "com.fenvobex.pocketguard.SCHEDULE_CHECK"

    /** Schedule intent actions. */
    const val ACTION_ARM_NOW = "com.fenvobex.pocketguard.SCHEDULE_ARM_NOW"
    const val ACTION_PAUSE_MORE = "com.fenvobex.pocketguard.SCHEDULE_PAUSE_MORE"
    const val ACTION_SKIP = "com.fenvobex.pocketguard.SCHEDULE_SKIP"

    /** Recheck delay while an alarm is still running after the occurrence ended. */
    private const val BUSY_RETRY_MS = 10 * 60 * 1000L

    data class Status(
        /** Millis the guard will auto-disarm when its current schedule-armed span ends, or null. */
        val armedUntil: Long?,
        /** Millis a pause ends — at this moment, or at the occurrence end if that comes first. */
        val pausedUntil: Long?,
        /** Millis of the next start, or null when nothing is coming up. */
        val nextStart: Long?,
        /** True when the pause covers the rest of the current occurrence. */
        val skipped: Boolean = false,
        /** True when an occurrence is running, nothing pauses it and the guard is off. */
        val notArmed: Boolean = false,
    )

    fun windows(c: Context): List<ArmSchedule.Window> =
        ArmSchedule.fromJson(Prefs.scheduleJson(c))

    /**
     * An empty window list behaves exactly like the schedule switched off.
     */
    fun enabled(c: Context): Boolean = Prefs.scheduleOn(c) && windows(c).isNotEmpty()

    private fun now(): ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())
    private fun ZonedDateTime.ms(): Long = toInstant().toEpochMilli()

    /** What the UI shows. Null while the schedule is off. */
    fun status(c: Context): Status? {
        /**
         * Also null when the schedule is on but has no windows.
         */
        if (!enabled(c)) return null
        val t = now()
        val wins = windows(c)
        val occEnd = ArmSchedule.activeEnd(wins, t)?.ms()
        val pauseRaw = Prefs.schedulePausedUntil(c)
        // A pause only counts while it lasts and an occurrence is running.
        val paused = pauseRaw.takeIf { it > t.ms() && occEnd != null }
        val armed = Prefs.armed(c)

        /**
         * Only a schedule-armed guard in an unpaused occurrence has a scheduled auto-disarm time.
         */
        val armedUntil = if (occEnd != null && paused == null && armed && Prefs.scheduleArmed(c)) occEnd else null

        val pausedUntil = paused?.let { minOf(it, occEnd ?: it) }
        val next = ArmSchedule.nextStart(wins, t)?.ms()
        val skipped = paused != null && (occEnd == null || paused >= occEnd)

        /**
         * The occurrence should have armed the guard but it is off, e.g. when arming was refused
         * or failed.
         */
        val notArmed = occEnd != null && paused == null && !armed

        return Status(armedUntil, pausedUntil, next, skipped, notArmed)
    }

    /**
     * Reconcile the guard with the schedule as of now. [mayArm] false keeps the schedule from
     * arming the guard; [quiet] suppresses the schedule-off notice.
     */
    fun apply(c: Context, mayArm: Boolean = true, quiet: Boolean = false) {
        try {
            plan(c, mayArm, quiet)
        } finally {
            // Bumped in finally so observers of scheduleVersion refresh even when plan throws
            // part-way.
            GuardState.scheduleVersion.value = GuardState.scheduleVersion.value + 1
        }
    }

    private fun plan(c: Context, mayArm: Boolean, quiet: Boolean) {
        if (!enabled(c)) {
            // The schedule turned the guard on, so the schedule turns it off. A manual arm that the
            // schedule merely overlapped is left alone, and so is a running alarm.
            if (Prefs.scheduleArmed(c) && Prefs.armed(c) && !Prefs.alarmActive(c)) {
                GuardService.disarm(c, loud = false)
                if (!quiet) Notifications.showInfo(c, R.string.notify_schedule_off)
            }
            cancelAlarm(c)
            // Cleared so turning the schedule back on starts with no leftover pause or schedule
            // ownership.
            Prefs.setSchedulePausedUntil(c, 0L)
            Prefs.setScheduleArmed(c, false)
            Notifications.cancelSchedule(c)
            return
        }

        val t = now()
        val tms = t.ms()
        val wins = windows(c)
        val occEnd = ArmSchedule.activeEnd(wins, t)?.ms()
        var pausedUntil = Prefs.schedulePausedUntil(c)

        // The pause closes itself — at its end or as soon as the occurrence it belongs to
        // ends, whichever is first. It must not survive into the next occurrence.
        if (pausedUntil != 0L && (pausedUntil <= tms || occEnd == null)) {
            Prefs.setSchedulePausedUntil(c, 0L)
            pausedUntil = 0L
        }

        if (occEnd != null) {
            if (pausedUntil != 0L) {
                // The check fires at whichever comes first, pause end or occurrence end. If the
                // pause reaches past the occurrence end, it is shown as skipped: a pause to 10:15
                // in an occurrence ending 10:05 shows 10:05, skipped.
                Notifications.showSchedulePaused(c, minOf(pausedUntil, occEnd), pausedUntil >= occEnd)
                setAlarm(c, minOf(pausedUntil, occEnd))
            } else {
                Notifications.cancelSchedule(c)
                // Inside an unpaused occurrence the guard is armed unless the caller forbids it.
                if (mayArm && !Prefs.armed(c)) armBySchedule(c, occEnd)
                setAlarm(c, occEnd)
            }
            return
        }

        // Off-schedule. A schedule-armed guard is switched off here — but not while an alarm is
        // running; then the check is retried later.
        Notifications.cancelSchedule(c)
        if (Prefs.scheduleArmed(c) && Prefs.armed(c)) {
            if (Prefs.alarmActive(c)) {
                // scheduleArmed and armed stay true, so the retry still finds a schedule-armed
                // guard and switches it off once the alarm is over.
                setAlarm(c, tms + BUSY_RETRY_MS)
                return
            }
            GuardService.disarm(c, loud = false)
            if (!quiet) Notifications.showInfo(c, R.string.notify_schedule_off)
        }
        // Off-schedule no guard counts as schedule-armed. Only an arm made inside the next
        // occurrence is disarmed at its end.
        Prefs.setScheduleArmed(c, false)
        val next = ArmSchedule.nextStart(wins, t)
        if (next != null) setAlarm(c, next.ms()) else cancelAlarm(c)
    }

    /** Auto-arm through the guard's ordinary `arm()`; asks the user to arm if that throws. */
    private fun armBySchedule(c: Context, until: Long) {
        val ok = try {
            GuardService.arm(c, loud = false)
        } catch (e: Exception) {
            Log.w("PocketGuard", "Schedule couldn't arm the guard", e)
            Notifications.showArmPrompt(c, R.string.notify_schedule_tap)
            return
        }
        if (!ok) return // arm refused; scheduleArmed stays false.
        Prefs.setScheduleArmed(c, true)
        Notifications.showScheduleArmed(c, until)
    }

    /** True while an alarm is going off — the guard must not be switched off under it. */
    private fun alarmRunning(c: Context): Boolean =
        Prefs.alarmActive(c) || GuardState.phase.value.isAlarm

    /** The user disarmed the guard. Inside an occurrence that pauses the schedule. */
    fun onUserDisarmed(c: Context) {
        if (!enabled(c)) return
        val t = now()
        val wins = windows(c)
        if (ArmSchedule.activeEnd(wins, t) != null) {
            // Outside an occurrence a user disarm sets no pause, since there is nothing to keep
            // from arming.
            Prefs.setSchedulePausedUntil(c, System.currentTimeMillis() + PAUSE_MS)
        }
        apply(c)
    }

    /** The guard was (re)armed. Arming cancels the pause; [Prefs.scheduleArmed] follows the occurrence. */
    fun onUserArmed(c: Context) {
        if (!enabled(c)) return
        Prefs.setSchedulePausedUntil(c, 0L)
        val t = now()
        val wins = windows(c)
        // Inside an occurrence the schedule takes over the guard; outside one it stays the user's.
        Prefs.setScheduleArmed(c, ArmSchedule.activeEnd(wins, t) != null)
        // The user has already armed the guard, so plan only updates notifications and the recheck
        // alarm.
        apply(c, mayArm = false)
    }

    fun armNow(c: Context) {
        Prefs.setSchedulePausedUntil(c, 0L)
        apply(c)
    }

    /**
     * Extend the pause by [PAUSE_MS], counted from now or from the end of a pause still running.
     * A guard that was running is switched off; one already off stays that way.
     */
    fun pauseMore(c: Context) {
        // Never switch the guard off or pause while an alarm is going off.
        if (alarmRunning(c)) return
        val t = System.currentTimeMillis()
        // Extends a running pause, else starts from now. A pause until 10:10 at 10:00 becomes
        // 10:25; an expired or zero pause becomes now + 15 min.
        val base = maxOf(t, Prefs.schedulePausedUntil(c))
        if (Prefs.armed(c)) GuardService.disarm(c, loud = false)
        Prefs.setSchedulePausedUntil(c, base + PAUSE_MS)
        apply(c)
    }

    /** Skip the rest of the current occurrence by pausing until it ends. */
    fun skipToday(c: Context) {
        if (alarmRunning(c)) return
        val t = now()
        val wins = windows(c)
        val occEnd = ArmSchedule.occurrenceEnd(wins, t)
        // Nothing to skip outside an occurrence; just reconcile.
        if (occEnd == null) { apply(c); return }
        if (Prefs.armed(c)) GuardService.disarm(c, loud = false)
        Prefs.setSchedulePausedUntil(c, occEnd.ms())
        apply(c)
    }

    /** Broadcast that rechecks the schedule. */
    private fun alarmIntent(c: Context) = PendingIntent.getBroadcast(
        c, 30,
        Intent(c, ScheduleActionReceiver::class.java).setAction(ACTION_CHECK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Whether exact alarms may be used. */
    fun exact(c: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Every call uses the same PendingIntent (request code 30, same action), so AlarmManager
     * replaces any earlier check; at most one is pending.
     */
    private fun setAlarm(c: Context, at: Long) {
        val am = c.getSystemService(AlarmManager::class.java)
        try {
            if (exact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(c))
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(c))
            Log.i("PocketGuard", "Schedule: next check ${Instant.ofEpochMilli(at)} (exact=${exact(c)})")
        } catch (e: SecurityException) {
            // The exact-alarm permission is gone: fall back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(c))
        }
    }

    /**
     * Matches the PendingIntent used by setAlarm, so it removes the single pending check.
     */
    private fun cancelAlarm(c: Context) {
        c.getSystemService(AlarmManager::class.java).cancel(alarmIntent(c))
    }
}
