/*
 * Holds the pot-odds screen state in a StateFlow that is restored from the key-value store at
 * construction and saved back after each change. Every setter cleans or clamps its input, then
 * goes through update, which applies the change and writes the encoded state under one key.
 */
package com.selrefen.pokercalc.ui.potodds

import androidx.lifecycle.ViewModel
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.data.Persistence
import com.selrefen.pokercalc.ui.components.formatFixed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PotOddsViewModel(
    private val store: KeyValueStore = InMemoryStore()
) : ViewModel() {

    /**
     * A missing key or a null decode result falls back to the default state.
     */
    private val _state =
        MutableStateFlow(
            store.getString(KEY)
                ?.let { Persistence.decodePotOdds(it) }
                ?: PotOddsUiState()
        )
    val state: StateFlow<PotOddsUiState> = _state.asStateFlow()

    fun setPot(text: String) = update { it.copy(pot = sanitize(text)) }
    fun setToCall(text: String) = update { it.copy(toCall = sanitize(text)) }
    fun setEquity(text: String) = update { it.copy(equity = sanitize(text)) }
    /**
     * Turns a 0..1 fraction into the percent text that the state parses, so 0.25 becomes 25 with
     * one decimal.
     */
    fun setEquityFraction(fraction: Double) =
        update { it.copy(equity = formatFixed(fraction * 100, 1)) }

    fun setOuts(outs: Int) =
        update { it.copy(outs = outs.coerceIn(0, MAX_OUTS)) }

    /**
     * Clamped to 1 or 2 because the state only distinguishes these two cases when it counts
     * unknown cards.
     */
    fun setCardsToCome(n: Int) =
        update { it.copy(cardsToCome = n.coerceIn(1, 2)) }

    private fun update(f: (PotOddsUiState) -> PotOddsUiState) {
        _state.update(f)
        // Encodes the value read after the update, so the stored copy matches the newest state.
        store.putString(KEY, Persistence.encodePotOdds(_state.value))
    }

    /**
     * Keeps only digits, dots and commas, up to 12 characters, so "1 200$" becomes "1200".
     */
    private fun sanitize(input: String): String =
        input.filter { it.isDigit() || it == '.' || it == ',' }.take(12)

    companion object {
        const val MAX_OUTS = 21
        private const val KEY = "potOdds"
    }
}
