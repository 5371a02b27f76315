/*
 * Draws one pill-shaped chip per language choice in the caller's flow row. Each chip is
 * highlighted when its code equals current. Tapping a chip passes its code to Language.set. The
 * class keeps no state of its own, so the highlight only moves when it is built again with a new
 * current value.
 */
package com.fenvobex.pocketguard

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row of language chips; a null code follows the system language.
 */
internal class LanguagePickerContent(
    private val current: String?,
    private val context: Context,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // The system option's label comes from a string resource, so it follows the app language.
        // The other two labels are fixed strings in their own script and read the same in any
        // locale.
        val options = listOf(
            null to stringResource(R.string.language_system),
            "en" to "English",
            "bn" to "বাংলা",
        )
        for ((code, label) in options) {
            // This is a nullable equality, so a null current selects the system chip. For example,
            // current = "bn" highlights only the third chip, and current = "fr" highlights none.
            val selected = current == code
            Text(
                label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = if (selected) Color.White else Muted,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (selected) Purple else Track)
                    .selectable(selected = selected, role = Role.RadioButton) {
                        // Language.set receives null for the system chip.
                        Language.set(context, code)
                    }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
    }
}
