/*
 * Summarises an equity UI state and calculation method as a flat map of counts and labels, with no
 * card identities.
 */
package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.EquityMethod

/** Summary parameters of a calculation — counts only, never any card content. */
fun calculationParams(s: EquityUiState, method: EquityMethod): Map<String, Any> {
  val active = s.players.filterNot { it.folded }
  val board = s.board.count { it != null }
  return mapOf(
    "game" to s.game.name.lowercase(),
    "street" to
      when (board) {
        0 -> "preflop"
        3 -> "flop"
        4 -> "turn"
        5 -> "river"
        else -> "partial"
      },
    "players" to active.size,
    "range_players" to active.count { it.mode == InputMode.RANGE },
    "folded" to (s.players.size - active.size),
    "dead" to s.dead.size,
    "exact" to if (method == EquityMethod.EXACT) 1 else 0,
  )
}
