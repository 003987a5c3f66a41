package com.selrefen.pokercalc.engine

/** Спаренность флопа: парность борда. */
enum class FlopPairing { UNPAIRED, PAIRED, TRIPS }
