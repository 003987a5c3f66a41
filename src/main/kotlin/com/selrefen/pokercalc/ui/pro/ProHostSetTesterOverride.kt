package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.ProOverride

/** Passes a tester override on to the view model. */
private class ProHostSetTesterOverride(
	private val viewModel: ProViewModel,
) : Function1<ProOverride?, Unit> {
	/**
	 * Null is passed straight through; this class adds no checks of its own.
	 */
	override fun invoke(testerOverride: ProOverride?) = viewModel.setTesterOverride(testerOverride)
}
