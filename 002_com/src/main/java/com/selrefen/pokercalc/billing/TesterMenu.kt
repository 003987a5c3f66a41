package com.selrefen.pokercalc.billing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide signal for opening the tester menu. [enabled] is turned on at
 * runtime by [enable]; [shakes] fires on each [shake].
 */
object TesterMenu {

    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * No replay, so shakes with no collector are lost. The one-slot buffer lets tryEmit hand a
     * shake to a busy collector; further shakes drop until it is taken.
     */
    private val _shakes = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val shakes: SharedFlow<Unit> = _shakes.asSharedFlow()

    /** Arm the shake signal. Idempotent. */
    fun enable() {
        _enabled.value = true
    }

    /** Called on a qualifying shake. */
    fun shake() {
        _shakes.tryEmit(Unit)
    }
}
