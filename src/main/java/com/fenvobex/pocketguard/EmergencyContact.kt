/*
 * Holds one emergency contact, and the email defaults to empty.
 */
package com.fenvobex.pocketguard

data class EmergencyContact(
    val name: String,
    val phone: String,
    val email: String = "",
)
