/*
 * Wraps the view model's clearAll call as a no-argument function value.
 */
package com.selrefen.pokercalc.ui.equity

private class ClearAllAction(private val viewModel: EquityViewModel) : () -> Unit {
    override fun invoke() { viewModel.clearAll() }
}
