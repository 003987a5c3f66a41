package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/** In the large layout keeps the next-card panel open state in sync with the selected bench tab. */
@Composable
internal fun NextCardOpenEffect(
    large: Boolean,
    equityVm: EquityViewModel,
    nextCardAllowed: Boolean,
    benchTab: BenchTab,
) {
    // Re-runs when any key changes; outside the large layout the open state is left untouched.
    LaunchedEffect(large, nextCardAllowed, benchTab) {
        if (large) {
            equityVm.setNextCardOpen(nextCardAllowed && benchTab == BenchTab.NEXT_CARD, false)
        }
    }
}
