package com.selrefen.pokercalc.engine

/** Связанность флопа по рангам: есть ли на нём стрит/стрит-дро. */
enum class FlopConnect { STRAIGHT, DRAW, DRY }
