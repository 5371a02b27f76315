package com.fenvobex.pocketguard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the sensors decided, newest-last in memory. The ring is kept only in
 * memory and holds at most [MAX] entries.
 */
object DetectionLog {

    private const val MAX = 400

    class Entry(val at: Long, val text: String)

    private val entries = ArrayDeque<Entry>()
    val version = MutableStateFlow(0)

    fun add(text: String, at: Long = System.currentTimeMillis()) {
        synchronized(entries) {
            entries.addLast(Entry(at, text))
            // Once full, each add evicts the oldest, so the 401st entry drops the first.
            while (entries.size > MAX) entries.removeFirst()
        }
        /**
         * Observers watch this counter to re-read snapshot(), because the deque itself is not
         * observable.
         */
        version.value += 1
    }

    /** newest first */
    fun snapshot(): List<Entry> = synchronized(entries) { entries.reversed() }

    fun clear() {
        synchronized(entries) { entries.clear() }
        version.value += 1
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not safe to share across
     * threads. Locale.US keeps ASCII digits, and the device time zone applies.
     */
    fun time(e: Entry): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(e.at))

    // chronological: the copy reads top-down as it happened
    fun asText(): String =
        snapshot().asReversed().joinToString("\n") { "${time(it)}  ${it.text}" }
}
