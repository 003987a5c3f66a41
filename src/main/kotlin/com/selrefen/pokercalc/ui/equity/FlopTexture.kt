package com.selrefen.pokercalc.ui.equity

/** Texture classes of a flop. */
enum class FlopTexture { ANY, BROADWAY, MIDDLE, LOW, PAIRED, MONOTONE, TWO_TONE, RAINBOW }
