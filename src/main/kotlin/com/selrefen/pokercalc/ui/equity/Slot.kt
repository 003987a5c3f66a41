package com.selrefen.pokercalc.ui.equity

// Position of a card: on the board, in a player's hand, or among the dead cards.
sealed interface Slot {
    /**
     * As data classes, two slots with equal fields compare equal.
     */
    data class Board(val index: Int) : Slot
    data class Hole(val player: Int, val index: Int) : Slot
    data class Dead(val index: Int) : Slot
}
