/*
 * Attaches a PendingSlotCollector to the shared pending slot flow for as long as this composable
 * stays composed.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.RangeSlots

@Composable
internal fun PendingSlotWatcher(equityVm: EquityViewModel) {
    // Because the effect is keyed on the view model, a new instance cancels collection and starts
    // it again.
    LaunchedEffect(equityVm) {
        RangeSlots.pending.collect(PendingSlotCollector(equityVm))
    }
}
