package com.selrefen.pokercalc.ui.equity

import androidx.compose.ui.graphics.Color
import com.selrefen.pokercalc.engine.EquityDistribution

/** Кривая распределения equity одного игрока. */
data class DistributionCurve(val player: Int, val label: String, val color: Color, val distribution: EquityDistribution)
