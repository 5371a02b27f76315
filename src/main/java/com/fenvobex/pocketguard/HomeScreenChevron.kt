/*
 * Draws the chevron drawable as an icon, tinted with Muted.
 */
package com.fenvobex.pocketguard

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

@Composable
internal fun HomeScreenChevron() {
    Icon(
        painter = painterResource(R.drawable.ic_chevron),
        contentDescription = null,
        tint = Muted
    )
}
