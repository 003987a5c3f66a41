package com.selrefen.pokercalc.billing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-lifetime tester switch, off until [enable] is called, plus a stream of
 * shake events.
 */
object TesterMenu {
    private val _enabled = MutableStateFlow(false)

    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** One-shot shake event; the screen decides whether to reveal or open. */
    private val _shakes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val shakes: SharedFlow<Unit> = _shakes.asSharedFlow()

    fun enable() {
        // Nothing resets this, so it stays on until the process ends.
        _enabled.value = true
    }

    fun shake() {
        // Never suspends: with one shake already buffered, or no collector, this shake is dropped.
        _shakes.tryEmit(Unit)
    }
}
