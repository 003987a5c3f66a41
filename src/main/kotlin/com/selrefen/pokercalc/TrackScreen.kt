package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.telemetry.Telemetry

/** Tracks a screen view, fired once per entry to the screen (not on every recomposition). */
@Composable
internal fun TrackScreen(screen: String) {
    // Keyed on the name, so a different screen logs again.
    LaunchedEffect(screen) { Telemetry.screen(screen) }
}
