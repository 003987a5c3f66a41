package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.ProOverride

/** Passes the state picked in the tester page on to the view model. */
internal class ProHostTesterOverrideSetter(
    private val viewModel: ProViewModel,
) : (ProOverride) -> Unit {
    /**
     * Every pick is passed on unchanged; nothing is filtered here.
     */
    override fun invoke(value: ProOverride) = viewModel.setTesterOverride(value)
}
