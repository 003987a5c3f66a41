/*
 * Callable object that passes each text value unchanged to PotOddsViewModel.setEquity.
 */
package com.selrefen.pokercalc.ui.potodds

internal class PotOddsSetEquityRef(private val receiver: PotOddsViewModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.setEquity(text)
    }
}
