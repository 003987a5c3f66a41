package com.selrefen.pokercalc.ui.range

/**
 * One user-assigned label for a combo (or class) inside a range. A range is either left plain or split
 * into these; tagging is what materialises the subranges.
 */
enum class Subrange { RAISE, CALL, BLUFF }
