package com.selrefen.pokercalc.ui.equity

/** How a player's hand is described. */
enum class InputMode { CARDS, RANGE }
