/*
 * Tests the saved and recent spot lists of the equity view model. Names are cleaned on save, and
 * clearing a meaningful table adds it to the recents. A review is requested on a save count. Both
 * lists go to the store, so a second view model on it reads them back. SavedSpots.decode keeps
 * only entries whose snapshot restores.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.PlayerInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SavedSpotsTest {
    /**
     * Hero text is split two characters per card, so "AhKh" gives Ah and Kh; the second player has
     * two empty slots.
     */
    private fun spot(hero: String) = EquityUiState(
        players = listOf(PlayerInput(0, cards = hero.chunked(2).map(Card::parse)), PlayerInput(1, cards = listOf(null, null))),
    )

    @Test
    fun savedSpotsAndRecentsSurviveARestart() {
        val store = InMemoryStore()
        // Seeding the store gives the view model a hand at start, so the first save has a table
        // worth keeping.
        store.putString(Persistence.EQUITY_KEY, Persistence.encodeEquity(spot("AhKh")))
        var reviews = 0
        val vm = EquityViewModel(store, requestReview = { reviews++ })
        // Outer spaces are trimmed and the line break becomes a space, giving "Flop spot".
        vm.saveSpot("  Flop\nspot ")
        val saved = vm.state.value.savedSpots.single()
        assertEquals("Flop spot", saved.name)
        // Clearing keeps the spot among the recents, once; an empty table is not remembered.
        vm.clearAll()
        vm.loadSpot(saved)
        vm.clearAll()
        assertEquals(listOf(saved.snapshot), vm.state.value.recentSpots.map { it.snapshot })
        // The third save asks for a review, and only once.
        repeat(3) { vm.saveSpot("more") }
        assertEquals(1, reviews)
        val restarted = EquityViewModel(store).state.value
        assertEquals(vm.state.value.savedSpots, restarted.savedSpots)
        assertEquals(vm.state.value.recentSpots, restarted.recentSpots)
    }

    @Test
    fun onlyRestorableSpotsAreKept() {
        val good = SavedSpot("a", Persistence.encodeEquity(spot("AhKh")))
        // The second entry's snapshot does not restore to a usable state, so decode drops it and
        // keeps the first.
        val text = SavedSpots.encode(listOf(good, SavedSpot("b", "equity-v1\ngame=NONE")))
        assertEquals(listOf(good), SavedSpots.decode(text))
        assertEquals(emptyList<SavedSpot>(), SavedSpots.decode(null))
        assertTrue(SavedSpots.isMeaningful(spot("Ah")))
        assertFalse(SavedSpots.isMeaningful(EquityUiState()))
        assertEquals("AhKh vs ??", SavedSpots.summary(spot("AhKh")))
    }
}
