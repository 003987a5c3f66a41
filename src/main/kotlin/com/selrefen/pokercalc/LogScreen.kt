package com.selrefen.pokercalc

import com.selrefen.pokercalc.telemetry.Telemetry

/** Reports the current screen to telemetry. */
internal fun logScreen(screen: String) {
    // The name is passed on unchanged, and repeats are not filtered here.
    Telemetry.screen(screen)
}
