package com.selrefen.pokercalc.engine

/** Способ расчёта: точный перебор или Монте-Карло. */
enum class EquityMethod { EXACT, MONTE_CARLO }
