/*
 * Wraps the view model's addPlayer call as a no-argument function value.
 */
package com.selrefen.pokercalc.ui.equity

private class AddPlayerAction(private val viewModel: EquityViewModel) : () -> Unit {
    override fun invoke() { viewModel.addPlayer() }
}
