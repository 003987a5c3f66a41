package com.selrefen.pokercalc.ui.equity

// A bound reference to EquityViewModel.dismissIntro.
private class DismissIntroReference(private val viewModel: EquityViewModel) : Function0<Unit> {
  /**
   * Each call runs dismissIntro on the captured view model.
   */
  override fun invoke() {
    viewModel.dismissIntro()
  }
}
