package com.fenvobex.pocketguard

import androidx.compose.ui.graphics.Color

/** Glow colour for each state; OFF uses a softened purple. */
private val Phase.glow: Color
    get() = if (this == Phase.OFF) purple.copy(alpha = 0.55f) else color
