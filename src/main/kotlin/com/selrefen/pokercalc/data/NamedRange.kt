package com.selrefen.pokercalc.data

/** Именованный диапазон в редактируемой библиотеке. */
data class NamedRange(val name: String, val notation: String)
