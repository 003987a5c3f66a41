/*
 * Callable object that passes each text value unchanged to PotOddsViewModel.setPot.
 */
package com.selrefen.pokercalc.ui.potodds

internal class PotOddsSetPotRef(private val receiver: PotOddsViewModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.setPot(text)
    }
}
