package com.selrefen.pokercalc.ui.range

import androidx.compose.runtime.MutableState
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.ui.pro.ProGate
import kotlinx.coroutines.flow.FlowCollector

private class BrushWeightCollector(
    private val brushGate: ProGate,
    private val brush: MutableState<Int>,
    private val paintTag: MutableState<Subrange?>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null emission is ignored, so the current brush stays unchanged.
        val target = value ?: return
        // A picked weight clears any pending brush key state.
        BrushKeys.pending.value = null
        // Choosing a weight also clears the paint tag, so the tag is not kept alongside the new
        // weight.
        val pick = { brush.value = target; paintTag.value = null }
        // The base weight is always usable; only a custom one is Pro-gated.
        if (target == 100) pick() else brushGate.run(ProFeature.WEIGHTS, pick)
    }
}
