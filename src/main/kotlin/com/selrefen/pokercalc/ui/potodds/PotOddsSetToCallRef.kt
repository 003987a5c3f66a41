package com.selrefen.pokercalc.ui.potodds

internal class PotOddsSetToCallRef(private val receiver: PotOddsViewModel) : (String) -> Unit {

    /**
     * Passes the raw field text unchanged to PotOddsViewModel.setToCall.
     */
    override fun invoke(p0: String) {
        receiver.setToCall(p0)
    }
}
