package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.geometry.Rect

/**
 * Shared focus tracker: holds the identity of the field that last claimed it
 * and that field's bounds.
 */
class FocusedFieldTracker {
    /** The field identity that last claimed this tracker. */
    internal var owner: Any? = null

    /** Window-space bounds of the field that last claimed this tracker. */
    internal var bounds: Rect? = null
}
