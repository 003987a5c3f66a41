package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.EquityException

/** Структурированная ошибка эквити для UI. */
data class EquityError(val reason: EquityException.Reason, val player: Int)
