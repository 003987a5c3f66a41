package com.selrefen.pokercalc.ui.pro

/** The buy button on the Pro page, handed down from the host screen. */
internal class ProHostBuyAction(
    private val viewModel: ProViewModel,
) : () -> Unit {
    /**
     * Each press calls buy again; repeated presses are not filtered here.
     */
    override fun invoke() = viewModel.buy()
}
