package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Reopens the "Next card" modal when the layout is large and the route
 * allows it, as not opened by the user (no telemetry event).
 */
internal fun applyNextCardOpen(
    large: Boolean,
    nextCardAllowed: Boolean,
    equityVm: EquityViewModel,
) {
    // Either flag false leaves the modal as it is; this never closes it.
    if (large && nextCardAllowed) equityVm.setNextCardOpen(true, byUser = false)
}
