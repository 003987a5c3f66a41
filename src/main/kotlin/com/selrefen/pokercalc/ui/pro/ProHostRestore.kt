package com.selrefen.pokercalc.ui.pro

/** Starts a restore through the view model. */
private class ProHostRestore(
	private val viewModel: ProViewModel,
) : Function0<Unit> {
	/**
	 * Holds only the view model, so restoring can be handed down as a plain lambda.
	 */
	override fun invoke() = viewModel.restore()
}
