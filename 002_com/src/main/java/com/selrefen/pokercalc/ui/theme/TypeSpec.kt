package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable

/**
 * Type token: mono or sans face, size, line height, weight, tracking (em) and
 * whether tabular numerals are used.
 */
@Immutable
class TypeSpec(
    val mono: Boolean,
    val size: Float,
    val lineHeight: Float,
    val weight: Int,
    val trackingEm: Float,
    val tnum: Boolean,
)
