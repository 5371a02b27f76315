/*
 * Pairs each navigation tab with its icon drawable and label string resource IDs, in declaration
 * order.
 */
package com.fenvobex.pocketguard

/** The four bottom-nav destinations. */
enum class Tab(val icon: Int, val label: Int) {
    HOME(R.drawable.ic_home, R.string.nav_home),
    /**
     * TRIGGERS and SETTINGS take their labels from screen title strings.
     */
    TRIGGERS(R.drawable.ic_bolt, R.string.triggers_title),
    HISTORY(R.drawable.ic_history, R.string.main_history),
    SETTINGS(R.drawable.ic_tune, R.string.settings_title),
}
