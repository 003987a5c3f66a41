/*
 * Exposes the PokerColors provided through LocalPokerColors to composables as PokerTheme.colors.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object PokerTheme {
    val colors: PokerColors
        @Composable
        @ReadOnlyComposable
        get() = LocalPokerColors.current
}
