package com.selrefen.pokercalc

import com.selrefen.pokercalc.telemetry.Telemetry

/** Records an event when the large layout is used. */
internal fun logLargeLayout(large: Boolean) {
    // A layout that is not large sends no event.
    if (large) Telemetry.event("large_layout")
}
