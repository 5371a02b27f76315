package com.fenvobex.pocketguard

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide flows; every value goes back to its initial one when the process restarts.
 */
object GuardState {
    val phase = MutableStateFlow(Phase.OFF)

    val scheduleVersion = MutableStateFlow(0)

    /** When the current armed period began; null when not armed. */
    val armedAt = MutableStateFlow<Long?>(null)

    /** Whether unlocking the phone stops a ringing alarm. */
    val unlockStopsAlarm = MutableStateFlow(true)

    val alarmTrigger = MutableStateFlow<Trigger?>(null)

    val alert = MutableStateFlow<AlertUi?>(null)
}
