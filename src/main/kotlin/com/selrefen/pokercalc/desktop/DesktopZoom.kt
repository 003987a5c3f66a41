package com.selrefen.pokercalc.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Zoom level of the desktop UI in percent, stepped through [STEPS] and
 * persisted in the platform store.
 */
object DesktopZoom {
    val STEPS = listOf(80, 90, 100, 110, 125, 150, 175)

    const val KEY = "uiZoom"

    private val _percent = MutableStateFlow(100)
    val percent: StateFlow<Int> = _percent

    fun load() {
        val stored = DesktopPlatform.store.getString(KEY)?.toIntOrNull()
        // A missing, non-numeric or unlisted stored value falls back to 100, so the percent is
        // always one of STEPS.
        _percent.value = stored?.takeIf { it in STEPS } ?: 100
    }

    /**
     * Clamps at the ends: 110 goes to 125, while 175 has no larger step and stays 175.
     */
    fun zoomIn() = set(STEPS.firstOrNull { it > _percent.value } ?: STEPS.last())

    fun zoomOut() = set(STEPS.lastOrNull { it < _percent.value } ?: STEPS.first())

    fun reset() = set(100)

    private fun set(value: Int) {
        _percent.value = value
        DesktopPlatform.store.putString(KEY, value.toString())
    }
}
