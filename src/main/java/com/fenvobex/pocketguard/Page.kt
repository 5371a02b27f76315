/*
 * Groups an icon, a phase look, a title and a body.
 */
package com.fenvobex.pocketguard

internal data class Page(
    val icon: Int,
    val look: Phase,
    val title: Int,
    val body: Int
)
