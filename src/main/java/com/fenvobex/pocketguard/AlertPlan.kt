package com.fenvobex.pocketguard

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Timing for a pending or sent alert: the 5-second countdown, the false-alarm window, and
 * the follow-up throttle. Pure time math with the current time passed in.
 *
 * A follow-up needs at least 5 minutes since the last send and a move of 200 m or more
 * (or no known previous position). Maximum 3 follow-ups.
 */
class AlertPlan(private val startedAt: Long) {
    var sentAt: Long? = null
        private set
    var cancelled = false
        private set
    private var followUps = 0
    private var lastAt = 0L
    private var lastLat: Double? = null
    private var lastLng: Double? = null

    /**
     * Rounds up to whole seconds. With startedAt 0, now 1200 gives (5000 − 1200 + 999) / 1000 = 4.
     * Now 5000 gives 0, and later times are held at 0.
     */
    fun secondsLeft(now: Long): Int =
        ((startedAt + COUNTDOWN_MS - now + 999) / 1000).coerceAtLeast(0).toInt()

    fun countdownOver(now: Long) = now - startedAt >= COUNTDOWN_MS

    fun cancel() {
        // Once sent, an alert can no longer be cancelled, and follow-ups stay possible.
        if (sentAt == null) cancelled = true
    }

    fun onSent(now: Long, lat: Double?, lng: Double?) {
        sentAt = now
        lastAt = now
        lastLat = lat
        lastLng = lng
    }

    fun shouldUpdate(now: Long, lat: Double, lng: Double): Boolean {
        if (sentAt == null || cancelled || followUps >= MAX_FOLLOW_UPS) return false
        val la = lastLat
        val lo = lastLng
        // Both the 5-minute gap and the 200 m move are needed. With no stored position, the first
        // follow-up passes immediately.
        if (la != null && lo != null &&
            (now - lastAt < FOLLOW_UP_MIN_MS || distanceMeters(la, lo, lat, lng) < FOLLOW_UP_METERS)
        ) {
            return false
        }
        followUps++
        lastAt = now
        lastLat = lat
        lastLng = lng
        return true
    }

    // stopping within 15 s of the send counts as a false alarm
    fun falseAlarmOnStop(now: Long): Boolean = sentAt?.let { now - it <= FALSE_ALARM_MS } == true

    companion object {
        const val COUNTDOWN_MS = 5_000L
        const val FALSE_ALARM_MS = 15_000L
        const val FOLLOW_UP_METERS = 200.0
        const val FOLLOW_UP_MIN_MS = 300_000L
        const val MAX_FOLLOW_UPS = 3

        // haversine great-circle distance
        fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val h = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            // Clamping h to [0, 1] keeps rounding error from pushing sqrt or asin out of range.
            // The radius is 6 371 000 m.
            return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }

        /**
         * Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
         */
        fun mapLink(lat: Double, lng: Double) = "https://maps.google.com/?q=%.6f,%.6f".format(Locale.ROOT, lat, lng)
    }
}
