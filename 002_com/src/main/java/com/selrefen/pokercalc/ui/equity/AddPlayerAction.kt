/*
 * Function object that adds a player through the view model.
 */
package com.selrefen.pokercalc.ui.equity

private class AddPlayerAction(
    private val viewModel: EquityViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.addPlayer()
}
