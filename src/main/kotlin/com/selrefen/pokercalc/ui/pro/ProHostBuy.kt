package com.selrefen.pokercalc.ui.pro

/** Starts a purchase through the view model. */
private class ProHostBuy(
	private val viewModel: ProViewModel,
) : Function0<Unit> {
	/**
	 * Holds only the view model, so buying can be handed down as a plain lambda.
	 */
	override fun invoke() = viewModel.buy()
}
