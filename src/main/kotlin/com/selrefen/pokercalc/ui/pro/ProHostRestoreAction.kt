package com.selrefen.pokercalc.ui.pro

/** The restore button on the Pro page, handed down from the host screen. */
internal class ProHostRestoreAction(
    private val viewModel: ProViewModel,
) : () -> Unit {
    /**
     * Each press calls restore; nothing here checks for a restore already running.
     */
    override fun invoke() = viewModel.restore()
}
