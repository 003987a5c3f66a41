package com.selrefen.pokercalc.engine

/**
 * Frozen 4-axis slice of the flop universe.
 * A flop is in the subset iff it belongs to every axis.
 */
data class FlopSubset(
    val pairing: Set<FlopPairing> = FlopPairing.entries.toSet(),
    val suits: Set<FlopSuits> = FlopSuits.entries.toSet(),
    val high: Set<Int> = (0..12).toSet(),
    val connect: Set<FlopConnect> = FlopConnect.entries.toSet(),
) {
    /**
     * Structural equality, so any subset with every axis full counts as all.
     */
    val isAll: Boolean get() = this == ALL

    operator fun contains(flop: Int): Boolean =
        Flops.pairing(flop) in pairing &&
        Flops.suits(flop) in suits &&
        Flops.high(flop) in high &&
        Flops.connect(flop) in connect

    /**
     * Scans every flop on each call; the result is in ascending flop index order.
     */
    fun flops(): IntArray = (0 until Flops.COUNT).filter { it in this }.toIntArray()

    companion object {
        val ALL = FlopSubset()
    }
}
