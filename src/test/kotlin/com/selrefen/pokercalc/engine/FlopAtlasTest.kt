package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FlopAtlasTest {
    @Test
    fun breakdownOnFlopSubset() {
        val monotone = FlopSubset(suits = setOf(FlopSuits.MONOTONE))
        val breakdown = atlas.breakdown(HandRange.parse("AKs"), monotone)
        assertEquals(4 * 286, breakdown.flops) // 4 suits × C(13, 3)
        assertEquals(4.0, breakdown.totalWeight, 1e-9)
        // Of the 1,023 monotone flops that miss the hand's two cards, 165 are in its suit: one is
        // the royal flush, 164 are flushes.
        assertEquals(164.0 / 1023, breakdown.fraction(breakdown.made.getValue(MadeHand.FLUSH)), 1e-12)
        assertEquals(1.0 / 1023, breakdown.chance(HandClass.parse("AKs"), MadeHand.STRAIGHT_FLUSH), 1e-12)
        val flushes = CustomCategory("Flush or better", setOf(MadeHand.FLUSH, MadeHand.STRAIGHT_FLUSH), emptySet())
        assertEquals(4 * 165.0 / 1023, atlas.customChance(HandRange.parse("AKs"), monotone, flushes), 1e-12)
        // On every flop a pocket pair makes a set, full house or quads 2304 times in 19,600, plus
        // the 48 trips flops that fill it up.
        val pairs = atlas.breakdown(HandRange.parse("88"))
        assertEquals(Flops.COUNT, pairs.flops)
        val improved = listOf(MadeHand.SET, MadeHand.FULL_HOUSE, MadeHand.QUADS).sumOf { pairs.made[it] ?: 0.0 }
        assertEquals((2304.0 + 48) / 19_600, pairs.fraction(improved), 1e-12)
    }

    @Test
    fun buildStopsWhenProgressSaysNo() {
        assertNull(FlopAtlas.build { false })
    }

    companion object {
        private val atlas: FlopAtlas by lazy { FlopAtlas.build()!! }
    }
}
