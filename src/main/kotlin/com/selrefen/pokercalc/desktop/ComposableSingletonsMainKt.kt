package com.selrefen.pokercalc.desktop

import androidx.compose.runtime.Composable

// Shared composable lambda that renders the desktop app with its default settings.
object ComposableSingletonsMainKt {
    /**
     * Held in an object val, so every caller reuses one lambda instance.
     */
    internal val desktopAppLambda: @Composable () -> Unit = {
        DesktopApp()
    }
}
