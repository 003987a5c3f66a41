/*
 * Function object that calls the view model's clearAll when invoked.
 */
package com.selrefen.pokercalc.ui.equity

private class ClearAllAction(
    private val viewModel: EquityViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearAll()
}
