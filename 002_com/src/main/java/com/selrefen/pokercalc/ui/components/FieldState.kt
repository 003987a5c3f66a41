package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.layout.LayoutCoordinates

/** Mutable state of one field. */
internal class FieldState {
    /**
     * Null until coordinates are assigned, so readers must handle a field that has not been placed
     * yet.
     */
    var coordinates: LayoutCoordinates? = null
    var focused: Boolean = false
}
