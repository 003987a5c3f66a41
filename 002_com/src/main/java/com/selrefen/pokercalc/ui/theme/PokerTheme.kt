package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Composable

/**
 * Theme accessors, read as part of the design system: `PokerTheme.colors.paper`.
 */
object PokerTheme {
    /** Semantic colors — cell fills, suits, player palette. */
    val colors: PokerColors
        /**
         * Reads the nearest provided LocalPokerColors, so this works only during composition.
         */
        @Composable get() = LocalPokerColors.current
}
