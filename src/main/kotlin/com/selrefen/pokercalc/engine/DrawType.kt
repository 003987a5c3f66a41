package com.selrefen.pokercalc.engine

/**
 * Draw categories.
 */
enum class DrawType {
    /** A combination of draws. */
    COMBO_DRAW,

    /** Flush draw. */
    FLUSH_DRAW,

    /** Open-ended straight draw. */
    OESD,

    /** Gutshot (inside) straight draw. */
    GUTSHOT,

    /** Backdoor flush draw. */
    BACKDOOR_FLUSH_DRAW,

    /** Overcards. */
    OVERCARDS,
}
