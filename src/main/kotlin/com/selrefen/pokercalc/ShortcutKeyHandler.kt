/*
 * Wraps the shortcut function as a key-event callback that reads the current equity state and
 * large-width flag on each key press.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/** Keyboard shortcut handler for the equity screen. */
internal class ShortcutKeyHandler(
    private val equityVm: EquityViewModel,
    private val maxWidthIsLarge: MutableState<Boolean>,
    private val equityState: State<EquityUiState>,
) : (KeyEvent) -> Boolean {
    /**
     * Reads both states per call, so one instance keeps seeing current values.
     */
    override fun invoke(event: KeyEvent): Boolean =
        shortcut(event, equityState.value, equityVm, maxWidthIsLarge.value)
}
