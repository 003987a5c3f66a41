package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Closes the next-card and distribution overlays when they are not allowed.
 */
internal fun applyEquityAllowances(
    nextCardAllowed: Boolean,
    equityVm: EquityViewModel,
    graphAllowed: Boolean,
) {
    // This only closes overlays and never opens them; an allowed overlay is left as it is.
    if (!nextCardAllowed) {
        equityVm.setNextCardOpen(open = false)
    }
    if (!graphAllowed) {
        equityVm.setDistributionOpen(open = false)
    }
}
