package com.selrefen.pokercalc.engine

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PotOddsTest {
    @Test
    fun potOddsOfACall() {
        assertEquals(1.0 / 3, PotOdds.requiredEquity(100.0, 50.0), 1e-12)
        assertEquals(2.0, PotOdds.oddsRatio(100.0, 50.0), 1e-12)
        // Calling at exactly the required equity breaks even.
        assertEquals(0.0, PotOdds.callEv(100.0, 50.0, 1.0 / 3), 1e-12)
        assertEquals(0.5, PotOdds.bluffBreakEven(100.0, 100.0), 1e-12)
        assertEquals(0.0, PotOdds.requiredEquity(0.0, 0.0))
        assertEquals(Double.POSITIVE_INFINITY, PotOdds.oddsRatio(100.0, 0.0))
        // A flush draw: 9 outs among 46 unseen cards with one card to come, 47 with two.
        assertEquals(9.0 / 46, PotOdds.hitProbability(9, 1, 46), 1e-12)
        assertEquals(1 - 703.0 / 1081, PotOdds.hitProbability(9, 2, 47), 1e-12)
        assertEquals(0.36, PotOdds.ruleOfTwoAndFour(9, 2), 1e-12)
        assertEquals(0.18, PotOdds.ruleOfTwoAndFour(9, 1), 1e-12)
    }
}
