package com.selrefen.pokercalc.ui.pro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Opens the tester page each time the signal fires, if testers are allowed. */
internal class ProHostTesterCollector(
    private val testerAllowed: State<Boolean>,
    private val testerOpen: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A signal that arrives while testers are not allowed is dropped, not kept for later.
        if (testerAllowed.value) testerOpen.value = true
    }
}
