/*
 * Passes each chosen flop subset to the view model's setFlopSubset, as a one-argument function
 * value.
 */
package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.FlopSubset

private class SetFlopSubsetAction(private val viewModel: EquityViewModel) : (FlopSubset) -> Unit {
    override fun invoke(flopSubset: FlopSubset) { viewModel.setFlopSubset(flopSubset) }
}
