/*
 * Wraps the view model's clearBoard call as a no-argument function value.
 */
package com.selrefen.pokercalc.ui.equity

private class ClearBoardAction(private val viewModel: EquityViewModel) : () -> Unit {
    override fun invoke() { viewModel.clearBoard() }
}
