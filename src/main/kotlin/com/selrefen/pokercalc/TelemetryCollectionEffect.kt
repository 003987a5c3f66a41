/*
 * Pushes the telemetry toggle's value into the Telemetry collection setting each time it changes.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.selrefen.pokercalc.telemetry.Telemetry

/** Mirrors the telemetry toggle onto the collection-enabled flag. */
@Composable
internal fun applyTelemetryCollection(telemetryEnabled: MutableState<Boolean>) {
    // Keyed on the value, so it also runs once on first composition.
    LaunchedEffect(telemetryEnabled.value) {
        Telemetry.setCollectionEnabled(telemetryEnabled.value)
    }
}
