/*
 * Wraps the view model's closeBoardAnalysis call as a no-argument function value.
 */
package com.selrefen.pokercalc.ui.equity

private class CloseBoardAnalysisAction(private val viewModel: EquityViewModel) : () -> Unit {
    override fun invoke() { viewModel.closeBoardAnalysis() }
}
