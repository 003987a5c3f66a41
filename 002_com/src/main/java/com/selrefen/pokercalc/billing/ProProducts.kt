package com.selrefen.pokercalc.billing

/** The single paid product. */
object ProProducts {
    /**
     * Compared with store ids by exact string; ALL holds only this one.
     */
    const val PRO = "com.selrefen.flopline.pro"
    val ALL = listOf(PRO)
}
