package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable

/**
 * Compose treats instances as never changing, so fields must stay read-only.
 */
@Immutable
class TypeSpec(
    /** Monospace typeface vs sans-serif. */
    val mono: Boolean,
    val size: Float,
    val lineHeight: Float,
    val weight: Int,
    val trackingEm: Float,
    /** Tabular figures. */
    val tnum: Boolean,
)
