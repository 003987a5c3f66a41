/*
 * Function object that calls the view model's clearBoard when invoked.
 */
package com.selrefen.pokercalc.ui.equity

private class ClearBoardAction(
    private val viewModel: EquityViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearBoard()
}
