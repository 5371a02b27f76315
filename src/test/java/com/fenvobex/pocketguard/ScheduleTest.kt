/*
 * Covers the arming schedule. One test walks the UI to add, edit and remove a window, and drives
 * arming, pausing, skipping and disarming by firing AlarmManager alarms. The other checks
 * ArmSchedule's window arithmetic directly. The wall clock can't be set, so clockAt moves the
 * default time zone to make local time read a chosen hour. today turns an hour of today in that
 * zone into epoch millis, for comparison with the next scheduled alarm. reset disarms quietly,
 * closes the phone and restores the zone saved at construction.
 */
package com.fenvobex.pocketguard

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.DayOfWeek
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.TUESDAY
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class ScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured before any clockAt call, so reset can put the original zone back.
     */
    private val zone = TimeZone.getDefault()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Formats the resource with an empty argument and trims it, leaving the fixed words of a
     * message whose variable part changes.
     */
    private fun prefix(id: Int) = s(id, "").trim()

    /** The wall clock can't be set, so the zone is: the local time reads [h]:[m] from now on. */
    private fun clockAt(h: Int, m: Int) {
        // Minutes since UTC midnight, from 0 to 1439.
        val utcMin = System.currentTimeMillis() / 60_000 % 1440
        // The offset that makes UTC plus the offset read h:m, folded into 0 to 1439; adding 1440
        // before the second modulo turns a negative difference positive.
        var off = ((h * 60 + m - utcMin) % 1440 + 1440) % 1440
        // Folded again into -720 to 720 so it fits a GMT offset. With UTC at 13:00 (780) and 08:58
        // wanted (538): (538 − 780) mod 1440 = 1198, and minus 1440 gives −242, so the zone is
        // GMT-04:02.
        if (off > 720) off -= 1440
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (off < 0) "-" else "+", abs(off) / 60, abs(off) % 60)))
    }

    /**
     * Today's date in the current default zone at h:m, so it matches the app only when called
     * after the clockAt it refers to.
     */
    private fun today(h: Int, m: Int) = ZonedDateTime.now().with(LocalTime.of(h, m)).toInstant().toEpochMilli()

    @After fun reset() {
        // Disarms with loud set to false before the zone is restored.
        GuardService.disarm(app, loud = false)
        TestPhone.close()
        TimeZone.setDefault(zone)
    }

    /** J12: the switch, add / edit / remove a window, Home's card, arming at the start and disarming at the end,
     *  a disarm pausing the window, pause more / skip / arm now from the notification and the Home card. */
    @Test fun scheduleArmsPausesSkipsAndDisarms() {
        Prefs.setOnboarded(app, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val screen = ComposeScreen()
        val fingers = Fingers(screen)
        // The trigger time of the earliest scheduled alarm, or null once no alarm is left.
        fun next() = alarms.peekNextScheduledAlarm()?.triggerAtTime
        fun fire() {
            // Sends the earliest alarm's PendingIntent, as AlarmManager would when it falls due,
            // then idles the screen.
            alarms.peekNextScheduledAlarm()!!.operation!!.send()
            screen.idle()
        }
        fun action(text: Int) {
            // Finds the action by its title among those on the notification with id 8 and sends
            // its intent.
            notes.getNotification(8).actions.first { it.title == s(text) }.actionIntent.send()
            screen.idle()
        }
        // At 08:58 the first start lies two minutes ahead, so the first alarm set is today's
        // 09:00.
        clockAt(8, 58)
        TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "triggers"))
        screen.idle()
        // The add button appears only after the schedule switch is on.
        assertFalse(screen.shows(s(R.string.schedule_add)))
        fingers.tap(s(R.string.triggers_schedule))
        assertTrue(Prefs.scheduleOn(app))
        fingers.tap(s(R.string.schedule_add))
        assertTrue(screen.shows(s(R.string.schedule_edit_title)))
        // Saving the editor untouched stores the default 09:00 to 17:00 window on every day.
        fingers.tap(s(R.string.contacts_save))
        assertTrue(screen.texts().toString(), screen.shows("09:00 – 17:00"))
        assertTrue(screen.shows(s(R.string.schedule_every_day)))
        assertEquals(today(9, 0), next())

        // Edit: the end a step later.
        fingers.tap("09:00 – 17:00")
        // One tap on + moves the end from 17:00 to 17:05.
        fingers.tap("+")
        fingers.tap(s(R.string.contacts_save))
        assertTrue(screen.shows("09:00 – 17:05"))
        assertEquals(listOf(ArmSchedule.Window(DayOfWeek.entries.toSet(), LocalTime.of(9, 0), LocalTime.of(17, 5))),
            ArmScheduler.windows(app))
        fingers.tap(s(R.string.nav_home))
        assertTrue(screen.texts().toString(), screen.shows(prefix(R.string.home_schedule_next)))

        // The start arms, until the end.
        clockAt(9, 0)
        fire()
        assertTrue(Prefs.armed(app))
        // Once armed, the next alarm is the window's end.
        assertEquals(today(17, 5), next())
        screen.idle()
        assertTrue(screen.texts().toString(), screen.shows(prefix(R.string.home_schedule_on)))

        // A disarm inside the window pauses it for 15 min; the notification pauses more.
        GuardService.disarm(app)
        val paused = Prefs.schedulePausedUntil(app)
        // The pause ends PAUSE_MS after now, with 5 s of slack for the test's own running time,
        // and the next alarm is that resume time.
        assertTrue(abs(paused - System.currentTimeMillis() - ArmScheduler.PAUSE_MS) < 5_000)
        assertEquals(paused, next())
        screen.idle()
        assertTrue(screen.shows(prefix(R.string.home_schedule_paused)))
        action(R.string.schedule_pause_more)
        // Pause more adds PAUSE_MS to the existing pause end, not to the current time.
        assertEquals(paused + ArmScheduler.PAUSE_MS, Prefs.schedulePausedUntil(app))
        assertFalse(Prefs.armed(app))

        // Arm now from Home, skip from the notification of a later pause, arm now from that notification.
        screen.idle()
        fingers.tap(s(R.string.schedule_arm_now))
        assertTrue(Prefs.armed(app))
        // Arming now clears the pause to 0.
        assertEquals(0L, Prefs.schedulePausedUntil(app))
        GuardService.disarm(app)
        action(R.string.schedule_skip)
        assertFalse(Prefs.armed(app))
        // Skip pauses until the current window's end at 17:05.
        assertEquals(today(17, 5), Prefs.schedulePausedUntil(app))
        screen.idle()
        assertTrue(screen.shows(prefix(R.string.home_schedule_skipped)))
        action(R.string.schedule_arm_now)
        assertTrue(Prefs.armed(app))

        // The end disarms; the next start is tomorrow's.
        clockAt(17, 6)
        fire()
        assertFalse(Prefs.armed(app))
        // Tomorrow's 09:00 is 86,400,000 ms (24 h) later, since the fixed GMT offset from clockAt
        // has no daylight saving.
        assertEquals(today(9, 0) + 86_400_000, next())

        // A manual arm before the start stays the user's: Home gives no end, and the end leaves it armed.
        clockAt(8, 58)
        // The arm happens before the window starts, so the scheduler does not own this session.
        GuardService.arm(app)
        clockAt(9, 0)
        fire()
        assertFalse(screen.texts().toString(), screen.shows(prefix(R.string.home_schedule_on)))
        clockAt(17, 6)
        fire()
        assertTrue(Prefs.armed(app))

        fingers.tap(s(R.string.triggers_title))
        fingers.tap(s(R.string.schedule_remove))
        assertEquals(emptyList<ArmSchedule.Window>(), ArmScheduler.windows(app))
        // With no window left, no alarm stays scheduled.
        assertNull(next())
    }

    /** Overnight windows cross midnight on their own days; touching windows chain into one session. */
    @Test fun overnightAndChainedWindows() {
        // A fixed UTC instant, so these checks do not depend on clockAt or the default zone.
        val mon = ZonedDateTime.of(2024, 6, 3, 0, 0, 0, 0, ZoneOffset.UTC) // a Monday
        // day 0 is Monday and day 1 Tuesday; m defaults to the top of the hour.
        fun at(day: Long, h: Int, m: Int = 0) = mon.plusDays(day).with(LocalTime.of(h, m))
        val night = ArmSchedule.Window(setOf(MONDAY), LocalTime.of(22, 0), LocalTime.of(6, 0))
        assertTrue(night.overnight)
        // Monday's 22:00 to 06:00 runs on into Tuesday, so at Tuesday 03:00 the session ends at
        // Tuesday 06:00.
        assertEquals(at(1, 6), ArmSchedule.activeEnd(listOf(night), at(1, 3)))
        assertNull("Sunday night isn't chosen", ArmSchedule.activeEnd(listOf(night), at(0, 3)))
        // The end instant itself is outside the window.
        assertNull("the end is outside", ArmSchedule.activeEnd(listOf(night), at(1, 6)))
        assertEquals(at(0, 6), ArmSchedule.activeEnd(listOf(night.copy(days = setOf(DayOfWeek.SUNDAY))), at(0, 3)))
        assertEquals(at(0, 22), ArmSchedule.nextStart(listOf(night), at(0, 21)))
        val fullDay = ArmSchedule.Window(setOf(MONDAY), LocalTime.of(9, 0), LocalTime.of(9, 0))
        // Equal start and end mean a full 24 hours, Monday 09:00 to Tuesday 09:00, so at Tuesday
        // 08:00 the end is Tuesday 09:00.
        assertEquals(at(1, 9), ArmSchedule.activeEnd(listOf(fullDay), at(1, 8)))

        // 22:00-02:00 then 02:00-06:00 the next day is one session; its inner start isn't "next".
        val chain = listOf(night.copy(end = LocalTime.of(2, 0)), ArmSchedule.Window(setOf(TUESDAY), LocalTime.of(2, 0), LocalTime.of(6, 0)))
        // At Monday 23:00 the session runs through the touching Tuesday window to 06:00, while
        // occurrenceEnd stops at the first window's own end at 02:00. The next start skips Tuesday
        // 02:00 and lands on the following Monday's 22:00, day 7.
        assertEquals(at(1, 6), ArmSchedule.activeEnd(chain, at(0, 23)))
        assertEquals(at(1, 2), ArmSchedule.occurrenceEnd(chain, at(0, 23)))
        assertEquals(at(7, 22), ArmSchedule.nextStart(chain, at(0, 23)))
        val overlap = chain + ArmSchedule.Window(setOf(TUESDAY), LocalTime.of(5, 0), LocalTime.of(7, 30))
        // An overlapping window stretches the chain to its later end, 07:30.
        assertEquals(at(1, 7, 30), ArmSchedule.activeEnd(overlap, at(0, 23)))
        val gap = listOf(chain[0], chain[1].copy(start = LocalTime.of(2, 5)))
        // A five-minute gap breaks the chain: the session ends at 02:00, and 02:05 becomes the
        // next start.
        assertEquals(at(1, 2), ArmSchedule.activeEnd(gap, at(0, 23)))
        assertEquals(at(1, 2, 5), ArmSchedule.nextStart(gap, at(0, 23)))

        // toJson and fromJson round-trip the chained windows unchanged.
        assertEquals(chain, ArmSchedule.fromJson(ArmSchedule.toJson(chain)))
        // A window with day 8, outside DayOfWeek's 1 to 7, leaves fromJson with an empty list
        // instead of throwing.
        assertEquals(emptyList<ArmSchedule.Window>(), ArmSchedule.fromJson("""[{"days":[8],"start":"09:00","end":"10:00"}]"""))
    }
}
