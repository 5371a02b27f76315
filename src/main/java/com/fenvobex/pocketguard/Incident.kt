package com.fenvobex.pocketguard

/**
 * One guard session with everything captured in between.
 */
data class Incident(
    val id: Long,
    val startedAt: Long,
    val trigger: Trigger,
    var escalated: Boolean = false,
    var endedAt: Long? = null,
    /** True when the owner stopped the guard. */
    var ownerStopped: Boolean = false,
    var flicker: Boolean = false,
    val photos: MutableList<String> = mutableListOf(),
    val videos: MutableList<String> = mutableListOf(),
)
