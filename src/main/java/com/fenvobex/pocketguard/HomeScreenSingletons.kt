/*
 * Holds four private composable lambdas: three draw nothing, and the fourth draws the home screen
 * chevron.
 */
package com.fenvobex.pocketguard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private val lambda1: @Composable ColumnScope.() -> Unit = {
}

private val lambda2: @Composable () -> Unit = {
}

private val lambda3: @Composable ColumnScope.() -> Unit = {
}

private val lambda4: @Composable () -> Unit = {
    HomeScreenChevron()
}
