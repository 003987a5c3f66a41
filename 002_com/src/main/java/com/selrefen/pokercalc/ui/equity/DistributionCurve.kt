package com.selrefen.pokercalc.ui.equity

import androidx.compose.ui.graphics.Color
import com.selrefen.pokercalc.engine.EquityDistribution

/** A display curve for one player — its distribution and the color to draw it in. */
internal data class DistributionCurve(
    val player: Int,
    val label: String,
    val color: Color,
    val distribution: EquityDistribution,
)
