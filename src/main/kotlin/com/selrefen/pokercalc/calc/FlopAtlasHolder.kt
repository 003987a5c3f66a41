package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.FlopAtlas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The shared flop atlas — built once per process, on a background scope.
 * [atlas] stays null until the build started by [ensure] finishes.
 */
object FlopAtlasHolder {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _atlas = MutableStateFlow<FlopAtlas?>(null)
    val atlas: StateFlow<FlopAtlas?> = _atlas.asStateFlow()

    private var started = false
    fun ensure() {
        // Later calls return here, so the atlas is built at most once per process.
        if (started) return
        started = true
        // If the build throws, the value is never set and atlas stays null.
        scope.launch { _atlas.value = FlopAtlas.build() }
    }
}
