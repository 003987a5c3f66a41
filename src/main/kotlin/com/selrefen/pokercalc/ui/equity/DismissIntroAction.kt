package com.selrefen.pokercalc.ui.equity

/** The intro dialog's dismiss action, forwarding to [EquityViewModel.dismissIntro]. */
internal class DismissIntroAction(private val viewModel: EquityViewModel) : () -> Unit {
    /**
     * Being a () -> Unit, it can be passed as a plain callback.
     */
    override fun invoke() = viewModel.dismissIntro()
}
