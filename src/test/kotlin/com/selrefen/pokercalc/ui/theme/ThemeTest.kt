/*
 * Checks how stored theme names are parsed and how equity maps to a heat step.
 */
package com.selrefen.pokercalc.ui.theme

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ThemeTest {
    @Test
    fun storedThemeModeFallsBackToSystem() {
        // Only the exact upper-case name matches; lower case and null both give SYSTEM.
        assertEquals(
            listOf(ThemeMode.DARK, ThemeMode.SYSTEM, ThemeMode.SYSTEM),
            listOf(ThemeMode.parse("DARK"), ThemeMode.parse("dark"), ThemeMode.parse(null)),
        )
    }

    /**
     * A single player at 0.5 gets step 4, the same as heads-up: 0.35 gives 1, then one more per
     * 0.05.
     */
    @Test
    fun heatStepScalesEquityToHeadsUp() {
        // Below 0.35 no step, then one per 0.05, capped at 10; six players at 0.3 count as 0.9.
        assertEquals(
            listOf(0, 1, 4, 10, 10),
            listOf(equityStep(0.34, 2), equityStep(0.35, 2), equityStep(0.5, 1), equityStep(1.0, 2), equityStep(0.3, 6)),
        )
    }
}
