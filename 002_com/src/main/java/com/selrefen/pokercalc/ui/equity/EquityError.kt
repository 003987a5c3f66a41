package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.EquityException

/** An error tied to [player] (the index into [EquityUiState.players] the message points at). */
internal data class EquityError(val reason: EquityException.Reason, val player: Int)
