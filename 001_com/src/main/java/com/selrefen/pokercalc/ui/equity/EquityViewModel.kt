package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.EquityMethod

/**
 * The params describing ONE equity calculation (never hole cards or a board): the game, the
 * street (derived from the board's set cards), how many players / range-entry players, how many
 * folded / dead cards, and whether the result was exact-enumerated vs Monte Carlo. Pure.
 */
fun calculationParams(s: EquityUiState, method: EquityMethod): Map<String, Any> {
    // Only players who have not folded count as players; folded is the remainder.
    val activePlayers = s.players.filter { !it.folded }
    // Any set-card count other than 0, 3, 4 or 5, for example 2, gives "partial".
    val street = when (s.board.count { it != null }) { 0 -> "preflop"; 3 -> "flop"; 4 -> "turn"; 5 -> "river"; else -> "partial" }
    return mapOf(
        "game"         to s.game.name.lowercase(),
        "street"       to street,
        "players"      to activePlayers.size,
        "range_players" to activePlayers.count { it.mode === InputMode.RANGE },
        "folded"       to (s.players.size - activePlayers.size),
        "dead"         to s.dead.size,
        "exact"        to if (method === EquityMethod.EXACT) 1 else 0,
    )
}
