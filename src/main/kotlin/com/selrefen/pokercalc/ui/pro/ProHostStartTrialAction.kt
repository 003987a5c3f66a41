package com.selrefen.pokercalc.ui.pro

/** The trial button on the Pro page, handed down from the host screen. */
internal class ProHostStartTrialAction(
    private val viewModel: ProViewModel,
) : () -> Unit {
    /**
     * Each press calls startTrial; trial availability is not checked here.
     */
    override fun invoke() = viewModel.startTrial()
}
