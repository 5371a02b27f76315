/*
 * Shows the localized onboarding skip label, colored Muted.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
internal fun RowScope.OnboardingSkipText() {
    Text(stringResource(R.string.onboarding_skip), color = Muted)
}
