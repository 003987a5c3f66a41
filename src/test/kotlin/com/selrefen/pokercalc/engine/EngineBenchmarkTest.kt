/*
 * Runs the engine benchmark for one round and checks the timings, the sample counts and that row
 * names are unique. It also checks that the aces-versus-kings row reports an equity starting with
 * 82.
 */
package com.selrefen.pokercalc.engine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EngineBenchmarkTest {
    @Test
    fun oneRoundTimesEachCaseWithItsResult() {
        val lines = EngineBenchmark.run(rounds = 1)
        assertTrue(lines.isNotEmpty())
        assertTrue(lines.all { it.millis >= 0 && it.samples > 0 }, lines.joinToString("\n"))
        // One round: no round tags, so every row name is distinct.
        assertEquals(lines.size, lines.map { it.name }.toSet().size)
        assertTrue(lines.any { "AsAh vs KsKh" in it.name && "82." in it.detail }, lines.joinToString("\n"))
    }
}
