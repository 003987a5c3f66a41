package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.telemetry.Telemetry

/** Logs an event when the large layout is active. */
@Composable
internal fun LargeLayoutTelemetryEffect(large: Boolean) {
    // Logs each switch into large; switching back out logs nothing.
    LaunchedEffect(large) {
        if (large) Telemetry.event("large_layout")
    }
}
