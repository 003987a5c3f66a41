package com.selrefen.pokercalc.ui.pro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Opens the tester sheet on each signal, if testers are allowed. */
private class ProHostTesterCollector<T>(
	private val testerAllowedDelegate: State<Boolean>,
	private val testerOpenDelegate: MutableState<Boolean>,
) : FlowCollector<Unit> {
	/**
	 * A signal while testers are not allowed is dropped. This only ever sets the flag to true, so
	 * closing the sheet happens elsewhere.
	 */
	override suspend fun emit(it: Unit) {
		if (testerAllowedDelegate.value) testerOpenDelegate.value = true
	}
}
