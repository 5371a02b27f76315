/*
 * Counts volume-key presses in a sliding time window and asks GuardService for an SOS when enough
 * land close together, without swallowing the keys.
 */
package com.fenvobex.pocketguard

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * The SOS keys: pressing a volume key [PRESSES] times within [WINDOW_MS]
 * raises an SOS while the SOS buttons are on (GuardService acts only while armed).
 * Key events are only watched, never consumed, so the volume still changes.
 */
class SosKeysService : AccessibilityService() {
    /** Times of the recent volume presses, oldest first. */
    private val presses = ArrayDeque<Long>()

    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val volume = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        // A held key repeats its down event; only the first one counts.
        if (!volume || event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        val t = event.eventTime
        presses.addLast(t)
        // Drops presses older than the window: presses at 0, 800, 1600, 2400 and 2900 ms fire,
        // while a fifth at 3200 first drops the one at 0.
        while (t - presses.first() > WINDOW_MS) presses.removeFirst()
        if (presses.size >= PRESSES) {
            // Clearing means the next SOS needs five fresh presses, even when the setting is off.
            presses.clear()
            if (Prefs.sosButtons(this)) GuardService.requestSos("keys") // acts only while armed
        }
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        const val PRESSES = 5
        const val WINDOW_MS = 3000L
    }
}
