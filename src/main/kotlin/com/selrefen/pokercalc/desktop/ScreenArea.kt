package com.selrefen.pokercalc.desktop

/**
 * A rectangle on screen.
 */
internal data class ScreenArea(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
