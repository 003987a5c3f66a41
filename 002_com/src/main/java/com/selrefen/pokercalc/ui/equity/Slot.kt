package com.selrefen.pokercalc.ui.equity

/** Identifies an editable card slot on the board or a player. */
sealed interface Slot {
  data class Board(val index: Int) : Slot

  /**
   * player picks the seat; index picks that seat's hole card.
   */
  data class Hole(val player: Int, val index: Int) : Slot

  data class Dead(val index: Int) : Slot
}
