package com.selrefen.pokercalc.ui.theme

/** Hand grid convention. Row-major triangle: suited top-right, pairs diagonal, offsuit bottom-left. */
enum class HandKind {
    SUITED, PAIR, OFFSUIT;

    companion object {
        /**
         * No bounds check. For example, (0,1) is SUITED, (1,0) is OFFSUIT and (3,3) is PAIR.
         */
        fun atGrid(row: Int, col: Int): HandKind = when {
            row == col -> PAIR
            row < col -> SUITED
            else -> OFFSUIT
        }
    }
}
