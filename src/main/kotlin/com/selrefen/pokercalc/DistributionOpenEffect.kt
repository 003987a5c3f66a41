package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/** Opens the distribution panel in the large layout if the graph is allowed. */
@Composable
internal fun DistributionOpenEffect(
    large: Boolean,
    graphAllowed: Boolean,
    equityVm: EquityViewModel,
) {
    // Keyed only on large, so a change in graphAllowed alone does not reopen the panel.
    LaunchedEffect(large) {
        if (large && graphAllowed) equityVm.setDistributionOpen(true, false)
    }
}
