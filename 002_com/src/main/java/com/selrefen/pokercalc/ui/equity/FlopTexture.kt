package com.selrefen.pokercalc.ui.equity

/** Flop texture categories. */
internal enum class FlopTexture {
  /** No texture constraint. */
  ANY,

  /** A broadway flop — all three cards broadway ranks. */
  BROADWAY,

  /** A middle flop. */
  MIDDLE,

  /** A low flop. */
  LOW,

  /** A paired flop — at least two of the three cards share a rank. */
  PAIRED,

  /** A monotone flop — one suit. */
  MONOTONE,

  /** A two-tone flop — exactly two of the three cards share a suit. */
  TWO_TONE,

  /** A rainbow flop — three different suits. */
  RAINBOW,
}
