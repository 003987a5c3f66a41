/*
 * Callable object that passes each text value unchanged to PotOddsViewModel.setToCall.
 */
package com.selrefen.pokercalc.ui.potodds

internal class PotOddsSetToCallRef(private val receiver: PotOddsViewModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.setToCall(text)
    }
}
