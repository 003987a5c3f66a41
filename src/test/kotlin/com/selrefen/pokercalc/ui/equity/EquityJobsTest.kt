/*
 * Runs each calculator feature through EquityViewModel over an InMemoryStore with no debounce,
 * entering cards with the enter extension and blocking on awaitResult for the finished
 * calculation. Persistence is checked by building a second EquityViewModel on the same store and
 * reading its initial state. The helpers at the end are internal, so the rest of the test module
 * can use them.
 */
package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.HandRange
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * One test per job of the calculator, driven through [EquityViewModel] as the screen drives it
 * (the share jobs are in [EquityScreenTest]).
 */
class EquityJobsTest {

    @Test
    fun cardsAndAFlopGiveAnExactEquityThatIsSavedAndUndoable() {
        val store = InMemoryStore()
        val vm = EquityViewModel(store, debounceMillis = 0)
        // Slot.Hole(0, 0) is player 0's first card; the two picks fill both hole cards in turn.
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        vm.enter(Slot.Hole(1, 0), "Ks", "Kh")
        vm.enter(Slot.Board(0), "2c", "7d", "9h")
        val result = vm.awaitResult().result!!
        // With both hands and the flop known, 45 cards remain unseen, so C(45,2) = 990 turn and
        // river pairs can be enumerated exactly.
        assertEquals(EquityMethod.EXACT, result.method)
        assertTrue(result.players[0].equity > 0.85)
        // The inputs are kept under "equity" for the next start.
        assertEquals(vm.state.value.board, EquityViewModel(store).state.value.board)
        vm.undo()
        // One undo is enough to empty board[2], the last card picked.
        assertNull(vm.state.value.board[2])
    }

    @Test
    fun theFocusedRangeGoesIntoASlotAndComesBack() {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.setRange(0, HandRange.parse("AA,KK"))
        // saveSlot stores the focused player's range, here player 0's AA,KK.
        assertEquals(EquityViewModel.SlotResult.SAVED, vm.saveSlot(1))
        vm.clearAll()
        assertEquals(EquityViewModel.SlotResult.LOADED, vm.loadSlot(1))
        // AA,KK comes back and prints in its compact form.
        assertEquals("KK+", vm.state.value.players[0].range.toNotation())
        // Slot 2 was never saved.
        assertEquals(EquityViewModel.SlotResult.EMPTY, vm.loadSlot(2))
    }

    @Test
    fun everyComboOfTheRangeGetsItsEquityBestFirst() {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.setRange(0, HandRange.parse("AA,KK"))
        vm.enter(Slot.Hole(1, 0), "Qs", "Qh")
        vm.enter(Slot.Board(0), "2c", "7d", "9h")
        val s = vm.awaitResult()
        val rows = comboEquities(s.players[0].range, s.result!!.ranges[0]!!)
        // QsQh and the board block no AA or KK combo, so all 6 + 6 remain.
        assertEquals(12, rows.size)
        assertEquals(rows.sortedByDescending { it.equity }, rows)
        // Every overpair is well ahead of QQ on this low board.
        assertTrue(rows.all { it.equity > 0.8 })
    }

    @Test
    fun aSavedSpotLoadsBackAndTheReplacedOneJoinsTheRecents() {
        val store = InMemoryStore()
        val vm = EquityViewModel(store, debounceMillis = 0)
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        vm.saveSpot("aces")
        val saved = vm.state.value.savedSpots.single()
        assertEquals("aces", saved.name)
        vm.clearAll()
        // Clearing moves the current spot into the recents.
        assertEquals(1, vm.state.value.recentSpots.size)
        vm.loadSpot(saved)
        assertEquals(listOf(card("As"), card("Ah")), vm.state.value.players[0].cards)
        // A second view model on the same store reads the saved spot.
        assertEquals(listOf(saved), EquityViewModel(store).state.value.savedSpots)
        vm.deleteSpot(saved)
        assertTrue(vm.state.value.savedSpots.isEmpty())
    }

    @Test
    fun theThirdSavedSpotAsksForAReviewOnce() {
        val store = InMemoryStore()
        var asked = 0
        val vm = EquityViewModel(store, debounceMillis = 0, requestReview = { asked++ })
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        vm.saveSpot("one")
        vm.saveSpot("two")
        // Two saves do not ask yet; the third asks, and the fourth does not ask again.
        assertEquals(0, asked)
        vm.saveSpot("three")
        vm.saveSpot("four")
        assertEquals(1, asked)
        // The reviewAsked key records that the request was made.
        assertNotNull(store.getString("reviewAsked"))
    }

    @Test
    fun anExportedLibraryImportsIntoAnotherOne() {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.saveUserRange("btn", HandRange.parse("22+"))
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        vm.saveSpot("aces")
        val other = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        // The pair counts the imported user ranges and spots; text that is not a library yields
        // null.
        assertEquals(1 to 1, other.importLibrary(vm.exportLibrary()))
        assertEquals(listOf("btn"), other.state.value.userRanges.map { it.name })
        assertEquals(listOf("aces"), other.state.value.savedSpots.map { it.name })
        assertNull(other.importLibrary("not a library"))
    }

    @Test
    fun theIntroShowsUntilSeenAndHelpAndTheGuideRun() {
        val store = InMemoryStore()
        val vm = EquityViewModel(store, debounceMillis = 0)
        // On a fresh store the intro is open.
        assertTrue(vm.state.value.introOpen)
        vm.dismissIntro()
        // Dismissal is persisted, so a second view model starts with the intro closed.
        assertFalse(EquityViewModel(store).state.value.introOpen)
        // Help (menu or the status line) reopens it; the guide starts over a scripted hand.
        vm.showIntro()
        assertTrue(vm.state.value.introOpen)
        // Starting the guide names player 0, sets step 0 and closes the intro.
        vm.startGuide("You")
        assertEquals(0, vm.state.value.guideStep)
        assertEquals("You", vm.state.value.players[0].name)
        assertFalse(vm.state.value.introOpen)
        // GUIDE_STEPS calls to nextGuideStep step past the last step, which ends the guide.
        repeat(EquityReducer.GUIDE_STEPS) { vm.nextGuideStep() }
        assertNull(vm.state.value.guideStep)
    }
}

internal fun card(text: String) = Card.parse(text)

/** Opens the picker on [slot] and picks [cards] in turn, as taps in the card picker do. */
internal fun EquityViewModel.enter(slot: Slot, vararg cards: String) {
    openPicker(slot)
    cards.forEach { pick(card(it)) }
    closePicker()
}

/** Waits for the complete result of the current inputs. */
internal fun EquityViewModel.awaitResult(): EquityUiState = runBlocking {
    // Waits for a complete result with no calculation still running, failing after 30 seconds.
    withTimeout(30_000) { state.first { it.result?.complete == true && !it.calculating } }
}
