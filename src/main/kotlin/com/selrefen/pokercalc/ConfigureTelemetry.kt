package com.selrefen.pokercalc

import androidx.compose.runtime.MutableState

import com.selrefen.pokercalc.telemetry.Telemetry

/**
 * Feeds the user's current opt-in choice into the telemetry sink.
 */
internal fun configureTelemetry(telemetryEnabled: MutableState<Boolean>) {
    // Reads the state once, so a later toggle needs another call to take effect.
    Telemetry.setCollectionEnabled(telemetryEnabled.value)
}
