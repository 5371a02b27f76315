package com.fenvobex.pocketguard

enum class Phase {
    // Disarmed.
    OFF,

    /**
     * Neither isProtected nor isAlarm, yet armed: not OFF.
     */
    WAITING_FOR_POCKET,

    IN_POCKET,

    ON_TABLE,

    WARNING,

    SIREN;

    /** True while the warning or the siren is active. */
    val isAlarm: Boolean get() = this == WARNING || this == SIREN

    /** True for the guarded states in the pocket or on the table. */
    val isProtected: Boolean
        get() = this == IN_POCKET || this == ON_TABLE
}
