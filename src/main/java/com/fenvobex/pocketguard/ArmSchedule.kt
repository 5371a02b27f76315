/*
 * Turns weekly arm windows into concrete zoned intervals around a given instant, then answers when
 * the current armed session ends and when the next one starts. Every query first materializes
 * spans from the windows, so results depend only on the windows and `now`. It also writes windows
 * to a JSON array and reads them back.
 */
package com.fenvobex.pocketguard

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

object ArmSchedule {
    /** One recurring weekly window. [end] <= [start] means overnight. */
    data class Window(val days: Set<DayOfWeek>, val start: LocalTime, val end: LocalTime) {
        /**
         * An end equal to the start also counts as overnight, so 22:00–22:00 covers a full 24
         * hours.
         */
        val overnight: Boolean get() = !end.isAfter(start)
    }

    /** A window occurrence materialized as an absolute zoned interval. */
    private data class Span(val start: ZonedDateTime, val end: ZonedDateTime)

    private fun spans(windows: List<Window>, now: ZonedDateTime): List<Span> {
        val zone = now.zone
        val today = now.toLocalDate()
        val occurrences = mutableListOf<Span>()
        // -1..8 days back/forward always covers any occurrence whose span can reach `now`
        for (offset in -1L..8L) {
            val date = today.plusDays(offset)
            for (w in windows) {
                if (date.dayOfWeek !in w.days) continue
                val start = ZonedDateTime.of(date, w.start, zone)
                // Overnight windows end on the following date; for example, Mon 22:00–06:00 gives
                // Mon 22:00 to Tue 06:00.
                val endDate = if (w.overnight) date.plusDays(1) else date
                occurrences.add(Span(start, ZonedDateTime.of(endDate, w.end, zone)))
            }
        }
        /**
         * Drops spans whose end is not after their start, and sorts the rest by start.
         */
        return occurrences.filter { it.end.isAfter(it.start) }.sortedBy { it.start }
    }

    /** End of the currently-running arm session (chained contiguous windows), or null. */
    fun activeEnd(windows: List<Window>, now: ZonedDateTime): ZonedDateTime? {
        val all = spans(windows, now)
        val current = all.filter { !it.start.isAfter(now) && it.end.isAfter(now) }
            .maxOfOrNull { it.end } ?: return null
        var end = current
        while (true) {
            // Chains spans that start at or before the running end. For example, with Mon
            // 22:00–02:00 and Tue 02:00–06:00 at Mon 23:00, the end goes from 02:00 to 06:00 and
            // then stops. The loop ends because each step moves the end later and the span list is
            // finite.
            val extended = all.filter { !it.start.isAfter(end) && it.end.isAfter(end) }
                .maxOfOrNull { it.end } ?: return end
            end = extended
        }
    }

    /** End of the single occurrence covering [now], or null. */
    fun occurrenceEnd(windows: List<Window>, now: ZonedDateTime) =
        spans(windows, now).filter { !it.start.isAfter(now) && it.end.isAfter(now) }
            .maxOfOrNull { it.end }

    /** Earliest occurrence start strictly after the active session (if any). */
    fun nextStart(windows: List<Window>, now: ZonedDateTime): ZonedDateTime? {
        val activeEnd = activeEnd(windows, now)
        return spans(windows, now).asSequence()
            .map { it.start }
            .filter { it.isAfter(now) && (activeEnd == null || it.isAfter(activeEnd)) }
            .minOrNull()
    }

    fun toJson(windows: List<Window>): String {
        val arr = JSONArray()
        for (w in windows) {
            arr.put(
                JSONObject()
                    .put("days", JSONArray(w.days.map { it.value }.sorted()))
                    .put("start", w.start.toString())
                    .put("end", w.end.toString())
            )
        }
        return arr.toString()
    }

    fun fromJson(json: String?): List<Window> = try {
        // A null input reads as an empty list. Any malformed entry, including a day number outside
        // 1..7, makes the whole result empty rather than partial.
        val arr = JSONArray(json ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val days = o.getJSONArray("days")
            Window(
                days = (0 until days.length()).map { DayOfWeek.of(days.getInt(it)) }.toSet(),
                start = LocalTime.parse(o.getString("start")),
                end = LocalTime.parse(o.getString("end"))
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Maximum number of configured windows. */
    const val MAX_WINDOWS = 5
}
