package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Reopens the "Opponent hand distribution" modal when the layout is large
 * and the graph is allowed, as not opened by the user (no telemetry event).
 */
internal fun applyDistributionOpen(
    large: Boolean,
    graphAllowed: Boolean,
    equityVm: EquityViewModel,
) {
    // Only ever opens; either flag false leaves the modal state unchanged.
    if (large && graphAllowed) equityVm.setDistributionOpen(true, byUser = false)
}
