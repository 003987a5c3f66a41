package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.telemetry.Telemetry

/** Logs an event when the two-pane layout is active. */
@Composable
internal fun TwoPaneTelemetryEffect(twoPane: Boolean) {
    // Logs each switch into two-pane; switching back out logs nothing.
    LaunchedEffect(twoPane) {
        if (twoPane) Telemetry.event("two_pane_layout")
    }
}
