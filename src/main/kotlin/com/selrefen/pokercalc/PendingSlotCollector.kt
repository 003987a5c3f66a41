/*
 * Handles save and load requests for numbered range slots that arrive through a shared pending
 * flow. For each non-null request, the collector clears the flow, carries out the request through
 * the view model, and maps the SlotResult to a localized toast.
 */
package com.selrefen.pokercalc

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.slot_empty
import com.selrefen.pokercalc.resources.slot_loaded
import com.selrefen.pokercalc.resources.slot_nothing
import com.selrefen.pokercalc.resources.slot_saved
import com.selrefen.pokercalc.ui.components.Toasts
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.RangeSlots
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString

/**
 * Consumes a pending slot request, saves or loads the slot through the [EquityViewModel],
 * and reports the outcome as a toast.
 */
internal class PendingSlotCollector(
    private val equityVm: EquityViewModel,
) : FlowCollector<RangeSlots.Request?> {
    override suspend fun emit(value: RangeSlots.Request?) {
        // Null means no request is waiting, and it is also the value written back once a request
        // is taken.
        val request = value ?: return
        // The request is reset before the slot work runs, so it is consumed once whatever the
        // outcome.
        RangeSlots.pending.value = null
        // Slots are zero-based here but toasts show one-based numbers, so slot 0 appears as 1.
        val number = request.slot + 1
        val result =
            when {
                request.save -> equityVm.saveSlot(request.slot)
                else -> equityVm.loadSlot(request.slot)
            }
        Toasts.show(
            when (result) {
                EquityViewModel.SlotResult.SAVED -> getString(Res.string.slot_saved, number)
                EquityViewModel.SlotResult.LOADED -> getString(Res.string.slot_loaded, number)
                EquityViewModel.SlotResult.EMPTY -> getString(Res.string.slot_empty, number)
                // This message takes no slot number.
                EquityViewModel.SlotResult.NOTHING_TO_SAVE ->
                    getString(Res.string.slot_nothing)
            },
        )
    }
}
