/*
 * Enumerates the trigger kinds; labelRes in Texts.kt gives each a display label.
 */
package com.fenvobex.pocketguard

enum class Trigger {
    POCKET_REMOVAL,
    AIRPLANE_MODE,
    CHARGER_UNPLUGGED,
    EARBUDS_DISCONNECTED,
    RESTARTED,
    POWER_MENU,
    TABLE_MOVED,
    SOS,
}
