/*
 * Defines the app's dark colour palette, a Manrope font family built from one variable font, and
 * the Material 3 theme that wires both together. PocketGuardTheme passes the colour scheme and the
 * Manrope typography to MaterialTheme, and Phase.color maps each guard phase to one of the accent
 * colours for status display.
 */
package com.fenvobex.pocketguard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

// Purple/lavender accents on a dark palette.
val Background = Color(0xFF141414)
val CardColor = Color(0xFF232325)
/**
 * The alpha byte 0x14 leaves this white edge mostly transparent over the card colour.
 */
val CardBorder = Color(0x14FFFFFF) // subtle translucent edge
val Track = Color(0xFF38383C)
val Purple = Color(0xFF7A5ADF)
val Lavender = Color(0xFFAA90EA)
val TextPrimary = Color(0xFFF4F3F6)
val Muted = Color(0xFFA09EA6)
val Green = Color(0xFF6EDBA6)
val Amber = Color(0xFFF5B547)
val Red = Color(0xFFFF5470)

/** Manrope variable font, one instance per weight. */
@OptIn(ExperimentalTextApi::class)
private fun manrope(weight: FontWeight) = Font(
    R.font.manrope,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

/**
 * Each of the five weights is its own Font entry on the same resource, with the weight variation
 * set to match, so a request for any of these weights resolves to a matching entry.
 */
val Manrope = FontFamily(
    manrope(FontWeight.Normal),
    manrope(FontWeight.Medium),
    manrope(FontWeight.SemiBold),
    manrope(FontWeight.Bold),
    manrope(FontWeight.ExtraBold),
)

private fun TextStyle.manrope() = copy(fontFamily = Manrope)

/**
 * Starts from Material's default Typography and swaps only the font family in all fifteen styles,
 * so sizes, line heights and letter spacing stay at their defaults.
 */
private val AppTypography = Typography().let { base -> base.copy(
    displayLarge = base.displayLarge.manrope(),
    displayMedium = base.displayMedium.manrope(),
    displaySmall = base.displaySmall.manrope(),
    headlineLarge = base.headlineLarge.manrope(),
    headlineMedium = base.headlineMedium.manrope(),
    headlineSmall = base.headlineSmall.manrope(),
    titleLarge = base.titleLarge.manrope(),
    titleMedium = base.titleMedium.manrope(),
    titleSmall = base.titleSmall.manrope(),
    bodyLarge = base.bodyLarge.manrope(),
    bodyMedium = base.bodyMedium.manrope(),
    bodySmall = base.bodySmall.manrope(),
    labelLarge = base.labelLarge.manrope(),
    labelMedium = base.labelMedium.manrope(),
    labelSmall = base.labelSmall.manrope(),
) }

/**
 * IN_POCKET and ON_TABLE share Purple, so colour alone does not tell those two phases apart.
 */
val Phase.color
    get() = when (this) {
        Phase.OFF -> Muted
        Phase.WAITING_FOR_POCKET -> Lavender
        Phase.IN_POCKET -> Purple
        Phase.ON_TABLE -> Purple
        Phase.WARNING -> Amber
        Phase.SIREN -> Red
    }

@Composable
fun PocketGuardTheme(content: @Composable () -> Unit) {
    // Roles not named here keep darkColorScheme's default values.
    val colors = darkColorScheme(
        primary = Purple,
        onPrimary = Color.White,
        secondary = Lavender,
        background = Background,
        onBackground = TextPrimary,
        surface = CardColor,
        onSurface = TextPrimary,
        surfaceVariant = Track,
        onSurfaceVariant = Muted,
    )
    MaterialTheme(colorScheme = colors, typography = AppTypography, content = content)
}
