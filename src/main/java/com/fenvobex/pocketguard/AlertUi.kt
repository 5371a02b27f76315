package com.fenvobex.pocketguard

/** What the arm screen displays for the current alert phase. */
data class AlertUi(
    val names: String,
    val secondsLeft: Int,
    val sent: Boolean,
    val needsTap: Boolean,
    /** automatic SMS failed to send */
    val smsFailed: Boolean = false
)
