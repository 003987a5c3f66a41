package com.selrefen.pokercalc.ui.equity

/** What a player slot holds: their exact hole cards, or a whole range. */
enum class InputMode {
  /**
   * CARDS is the default mode of a new PlayerInput.
   */
  CARDS,
  RANGE,
}
