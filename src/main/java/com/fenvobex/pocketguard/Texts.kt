/*
 * Maps each Phase and Trigger constant to a string resource ID through exhaustive when
 * expressions, so screens get localized text by calling these extensions instead of switching on
 * the enums themselves. Adding a constant to either enum stops compilation until every mapping
 * here covers it.
 */
package com.fenvobex.pocketguard

/** Localized titles, labels and hints live in strings.xml. */
fun Phase.titleRes(): Int =
    when (this) {
        Phase.OFF -> R.string.phase_off
        Phase.WAITING_FOR_POCKET -> R.string.phase_waiting
        Phase.IN_POCKET -> R.string.phase_in_pocket
        Phase.ON_TABLE -> R.string.phase_on_table
        Phase.WARNING -> R.string.phase_warning
        Phase.SIREN -> R.string.phase_siren
    }

/**
 * Compact labels borrow strings from other groups: OFF uses the tile text, ON_TABLE and WARNING
 * the status texts and SIREN the history level text, while the waiting and in-pocket phases reuse
 * their titles.
 */
fun Phase.shortRes(): Int =
    when (this) {
        Phase.OFF -> R.string.tile_off
        Phase.WAITING_FOR_POCKET -> R.string.phase_waiting
        Phase.IN_POCKET -> R.string.phase_in_pocket
        Phase.ON_TABLE -> R.string.status_on_table
        Phase.WARNING -> R.string.status_warning
        Phase.SIREN -> R.string.history_level_siren
    }

fun Phase.hintRes(): Int =
    when (this) {
        Phase.OFF -> R.string.phase_off_hint
        Phase.WAITING_FOR_POCKET -> R.string.phase_waiting_hint
        Phase.IN_POCKET -> R.string.phase_in_pocket_hint
        Phase.ON_TABLE -> R.string.phase_on_table_hint
        Phase.WARNING -> R.string.phase_warning_hint
        Phase.SIREN -> R.string.phase_siren_hint
    }

fun Trigger.labelRes(): Int =
    when (this) {
        Trigger.POCKET_REMOVAL -> R.string.trigger_pocket
        Trigger.AIRPLANE_MODE -> R.string.trigger_airplane
        Trigger.CHARGER_UNPLUGGED -> R.string.trigger_charger
        Trigger.EARBUDS_DISCONNECTED -> R.string.trigger_earbuds
        Trigger.RESTARTED -> R.string.trigger_restarted
        Trigger.POWER_MENU -> R.string.trigger_power_menu
        Trigger.TABLE_MOVED -> R.string.trigger_table
        Trigger.SOS -> R.string.trigger_sos
    }
