package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.geometry.Rect

/** The field that currently owns focus, together with its bounds. */
class FocusedFieldTracker {
    /**
     * Any key works as owner; null means nothing is recorded.
     */
    internal var owner: Any? = null
    internal var bounds: Rect? = null
}
