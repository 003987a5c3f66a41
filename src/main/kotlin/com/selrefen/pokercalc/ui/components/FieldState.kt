package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.layout.LayoutCoordinates

/** Per-field focus flag and layout coordinates. */
internal class FieldState {
    /**
     * Starts false until a focus change is recorded for this field.
     */
    var focused: Boolean = false
    /**
     * Null until coordinates are recorded.
     */
    var coordinates: LayoutCoordinates? = null
}
