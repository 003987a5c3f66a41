/*
 * Turns each key event into a call to shortcut with the equity view model and a fresh state
 * snapshot, returning whether the shortcut took the event.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Listens to key presses for the top-level key-event handler.
 */
internal class KeyShortcut(
    private val equityVm: EquityViewModel,
    private val equityState: State<EquityUiState>,
) : (KeyEvent) -> Boolean {
    /**
     * The state is read on every press, so shortcuts see the current equity state.
     */
    override fun invoke(event: KeyEvent): Boolean =
        shortcut(event, equityState.value, equityVm, bench = false)
}
