package com.selrefen.pokercalc.ui.equity

/** Доля игрока в одном комбо из его диапазона. */
data class ComboEquity(val combo: Int, val equity: Double, val weight: Double)
