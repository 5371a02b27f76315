package com.fenvobex.pocketguard

/**
 * Any new constant whose name starts with "TABLE_" counts as owner-likely-looking automatically.
 */
enum class Evidence {
    LIGHT,

    JOLT,

    PROXIMITY_ONLY,

    UNCOVERED,

    TILT_OUT,

    OUT_AND_IN,

    TABLE_TILT,

    TABLE_LIFT,

    TABLE_HELD,

    TABLE_POSE,

    TABLE_FALL,

    TABLE_UNCOVER,

    TABLE_SLIDE,

    MOTION_UNKNOWN,
    ;

    /** True for uncovering, tilting out, and every table-surface event. */
    val ownerLikelyLooking: Boolean get() = this == UNCOVERED || this == TILT_OUT || name.startsWith("TABLE_")
}
