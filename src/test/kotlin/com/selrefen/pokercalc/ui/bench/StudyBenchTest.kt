/*
 * Renders StudyBench in wide mode on an 1800 by 1000 desktop window over an EquityViewModel with
 * no debounce. Tests set inputs on the view model first, then call bench to compose the screen,
 * and click tagged nodes while asserting on vm.state. Results computed in the background are
 * awaited either through awaitState on the state flow or through waitUntil on the semantics tree.
 */
package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.Slot
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The wide study bench (the Pro gate is open here: the default gate allows everything). */
@OptIn(ExperimentalTestApi::class)
class StudyBenchTest {
    /**
     * JUnit Jupiter creates a new test instance per test by default, so each test starts with a
     * fresh view model; a zero debounce starts calculations at once.
     */
    private val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)

    /**
     * Picks fill consecutive positions from the given slot, so three cards at Board(0) give the
     * whole flop.
     */
    private fun enter(slot: Slot, vararg cards: String) {
        vm.openPicker(slot)
        cards.forEach { vm.pick(Card.parse(it)) }
        vm.closePicker()
    }

    /**
     * Blocks on the state flow until done accepts a state; a 60 second timeout covers slow
     * background work.
     */
    private fun awaitState(done: (EquityUiState) -> Boolean): EquityUiState =
        runBlocking { withTimeout(60_000) { vm.state.first(done) } }

    /**
     * The pot odds view model is fresh on each call; collecting both flows makes the bench
     * recompose on every state change.
     */
    private fun DesktopComposeUiTest.bench() {
        val potOddsVm = PotOddsViewModel()
        setContent {
            val state by vm.state.collectAsState()
            val potOdds by potOddsVm.state.collectAsState()
            PokerTheme(darkTheme = false) { StudyBench(state, vm, potOdds, potOddsVm, PaddingValues(), wide = true) }
        }
    }

    @Test
    fun theBenchKeepsAndRestoresRangeStepsSwitchesTabsAndFollowsFocus() = runDesktopComposeUiTest(1800, 1000) {
        // Player index 0 gets a range, while index 1 gets KsKh below.
        vm.setRange(0, HandRange.parse("QQ+,AKs"))
        enter(Slot.Hole(1, 0), "Ks", "Kh")
        enter(Slot.Board(0), "2c", "7d", "9h")
        bench()
        // The title numbers players from 1, so index 0 shows as 1.
        onNodeWithTag("bench-range-title").assertTextContains("1", substring = true)
        // Keep only the overpairs on the ON BOARD column, then step back to the range before.
        onNodeWithTag("made-OVERPAIR").performClick()
        onNodeWithTag("board-keep").performClick()
        assertEquals(HandRange.parse("QQ+"), vm.state.value.players[0].range)
        // Keeping pushes the previous range onto history.
        assertEquals(1, vm.state.value.players[0].history.size)
        // Restoring the entry also removes it, leaving history empty.
        onNodeWithTag("history-0").performClick()
        assertEquals(HandRange.parse("QQ+,AKs"), vm.state.value.players[0].range)
        assertTrue(vm.state.value.players[0].history.isEmpty())
        // The tab tag uses the lower-case enum name.
        onNodeWithTag("bench-tab-pot_odds").performClick()
        assertEquals(BenchTab.POT_ODDS, vm.state.value.benchTab)
        // Index 1 shows as player 2 in the title.
        vm.focusPlayer(1)
        waitForIdle()
        onNodeWithTag("bench-range-title").assertTextContains("2", substring = true)
    }

    @Test
    fun nextCardEquitiesAddUpPerCardAndATapDealsIt() = runDesktopComposeUiTest(1800, 1000) {
        enter(Slot.Hole(0, 0), "As", "Ah")
        enter(Slot.Hole(1, 0), "Ks", "Kh")
        enter(Slot.Board(0), "2c", "7d", "9h")
        vm.setNextCardOpen(true)
        // Opening the panel starts one calculation per possible turn card; awaitState waits for
        // the list.
        val outcomes = awaitState { it.nextCards != null }.nextCards!!
        // 52 cards less four in the hands and three on the board.
        assertEquals(45, outcomes.size)
        // For each card, the two players' equities must sum to 1 within 1e-9.
        assertTrue(outcomes.all { kotlin.math.abs(it.equities.sum() - 1.0) < 1e-9 })
        bench()
        // Each card's cell is announced with its name and the equity after it.
        val queen = hasContentDescription("Queen of clubs", substring = true)
        // The cells exist only after the results arrive, so the test waits for one to appear
        // before clicking.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(queen).fetchSemanticsNodes().isNotEmpty() }
        onNode(queen).performClick()
        // Clicking a cell deals that card as the turn, at board index 3.
        assertEquals(Card.parse("Qc"), vm.state.value.board[3])
    }

    @Test
    fun theGraphTabDrawsEachRangesEquityCurve() = runDesktopComposeUiTest(1800, 1000) {
        vm.setRange(0, HandRange.parse("TT+,AQs+"))
        vm.setRange(1, HandRange.parse("22-99"))
        enter(Slot.Board(0), "2c", "7d", "9h")
        // Waits for the finished result before switching tabs, so the graph has data to draw.
        awaitState { it.result?.complete == true && !it.calculating }
        vm.setBenchTab(BenchTab.GRAPH)
        bench()
        onNodeWithTag("distribution-toggle").performClick()
        assertTrue(vm.state.value.distributionOpen)
        // The chart appears only after it has been computed, so the test waits up to 10 seconds.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("distribution-chart")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("distribution-buckets-0").assertExists()
    }
}
