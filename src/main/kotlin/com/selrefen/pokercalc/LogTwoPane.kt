package com.selrefen.pokercalc

import com.selrefen.pokercalc.telemetry.Telemetry

/** Records an event when the two-pane layout is used. */
internal fun logTwoPane(twoPane: Boolean) {
    // Single-pane layouts record nothing, so this event has no counterpart.
    if (twoPane) Telemetry.event("two_pane_layout")
}
