/*
 * Forces the equity view-model's next-card and distribution panels shut whenever their allowed
 * flags are false.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/** Closes any open panel that's no longer allowed. */
@Composable
internal fun AllowedPanelsEffect(
    nextCardAllowed: Boolean,
    equityVm: EquityViewModel,
    graphAllowed: Boolean,
) {
    // Reruns only when a flag changes; true flags leave panels as they are.
    LaunchedEffect(nextCardAllowed, graphAllowed) {
        if (!nextCardAllowed) equityVm.setNextCardOpen(false)
        if (!graphAllowed) equityVm.setDistributionOpen(false)
    }
}
