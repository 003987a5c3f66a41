package com.selrefen.pokercalc.ui.equity

/** Which step of the demo tutorial is currently active. */
enum class GuideTarget {
  /** Step 1 — pick the hero's hand. */
  YOUR_HAND,

  /** Step 2 — fill the villain's range. */
  THEIR_RANGE,

  /** Step 3 — the board. */
  BOARD,
}
