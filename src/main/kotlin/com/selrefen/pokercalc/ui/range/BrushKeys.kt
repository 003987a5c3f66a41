package com.selrefen.pokercalc.ui.range

import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Hotkeys for the range-grid paintbrush: digits 1–9 paint those tenths, `0` paints 100%.
 * [send] records a request as a process-wide signal that grids can observe.
 */
object BrushKeys {
    /** The last weight requested, 0..100, or `null` if none yet. */
    internal val pending = MutableStateFlow<Int?>(null)

    /** Record a paint request. */
    fun send(weight: Int) { pending.value = weight }

    /** The weight a key paints, or `null` if it is not a brush key at all. */
    fun weightOf(key: Key): Int? = when (key) {
        // Top-row and numpad digits map alike, so either keypad paints the same weight, the digit
        // times 10.
        Key.One, Key.NumPad1 -> 10
        Key.Two, Key.NumPad2 -> 20
        Key.Three, Key.NumPad3 -> 30
        Key.Four, Key.NumPad4 -> 40
        Key.Five, Key.NumPad5 -> 50
        Key.Six, Key.NumPad6 -> 60
        Key.Seven, Key.NumPad7 -> 70
        Key.Eight, Key.NumPad8 -> 80
        Key.Nine, Key.NumPad9 -> 90
        // Zero paints the full 100%, not nothing.
        Key.Zero, Key.NumPad0 -> 100
        else -> null
    }
}
