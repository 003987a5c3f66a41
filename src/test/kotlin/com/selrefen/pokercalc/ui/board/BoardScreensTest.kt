/*
 * Exercises the board screens: the made-hand breakdown of a range on a flop with per-colour
 * weights, Keep and custom categories, the cap on saved custom categories, the preflop panel's
 * flop chances and flop-type filter, and the next-street hit statistics. Screens are composed
 * directly with callbacks that write to local variables, so the tests assert on what a screen
 * reported through them.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.FlopSuits
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.ui.bench.ProvideCustomCategories
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.range.RangeTags
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class BoardScreensTest {
    /**
     * With the As and Kd on the board, AA and KK make sets and each loses three combos to the
     * blocked cards.
     */
    private val flop = listOf("As", "Kd", "2c").map(Card::parse)

    @Test
    fun aRangeOnAFlopKeepsItsTickedSetsAndGetsACustomCategory() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        // AKs makes two pair and QQ stays below the board, so only AA and KK match the sets.
        val range = HandRange.parse("AA,KK,AKs,QQ")
        var kept: HandRange? = null
        setContent {
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) {
                ProvideCustomCategories(state, vm) {
                    BoardBreakdownScreen(
                        "Hero", range, RangeTags.EMPTY, flop, CardBits.of(flop), stats = null,
                        subrangeNames = List(3) { "" }, history = emptyList(), onRestore = {},
                        onKeep = { r, _ -> kept = r }, onClose = {}, contentPadding = PaddingValues(),
                    )
                }
            }
        }
        // Tick the sets and keep them: the aces and kings are left, blocked combos included.
        onNodeWithTag("made-SET").performClick()
        // Three live AA combos plus three live KK combos give the 6.
        onNodeWithTag("board-groups").assert(hasAnyDescendant(hasText("6 combos", substring = true)))
        // A weight picked for the colour shows at once in the Keep label.
        onNodeWithTag("board-weight-0").performClick()
        onNodeWithTag("board-weight-0-50").performClick()
        // Six combos at weight 50 count as 6 × 0.5 = 3.
        onNodeWithTag("board-keep").assert(hasText("Keep 3 combos"))
        onNodeWithTag("board-weight-0").performClick()
        // Set back to 100, so the kept range below carries full weights.
        onNodeWithTag("board-weight-0-100").performClick()
        onNodeWithTag("board-keep").performClick()
        // Whole classes come back, including the combos the flop blocks; the second callback
        // argument is ignored here.
        assertEquals(HandRange.parse("AA,KK"), kept)
        // A named category of two pair or better shows as a row of its own.
        onNodeWithTag("custom-new").performClick()
        onNodeWithTag("custom-name").performTextInput("Strong")
        onNodeWithTag("custom-made-SET").performClick()
        onNodeWithTag("custom-made-TWO_PAIR").performClick()
        onNodeWithTag("custom-save").performClick()
        // The second set of the category is left empty.
        assertEquals(listOf(CustomCategory("Strong", setOf(MadeHand.SET, MadeHand.TWO_PAIR), emptySet())), vm.state.value.customCategories)
        // The first saved category takes index 0.
        onNodeWithTag("custom-0").assertExists()
    }

    @Test
    fun atMostTwelveCustomCategoriesAreKeptTheNewestLast() {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        // A null index appends; MadeHand.entries[it] requires MadeHand to have at least 13
        // entries.
        repeat(13) { vm.saveCustomCategory(null, CustomCategory("c$it", setOf(MadeHand.entries[it]), emptySet())) }
        // The 13th save drops the oldest, c0, and c1 to c12 stay in save order.
        assertEquals((1..12).map { "c$it" }, vm.state.value.customCategories.map { it.name })
        // An index edits in place.
        vm.saveCustomCategory(0, CustomCategory("first", setOf(MadeHand.NOTHING), emptySet()))
        assertEquals("first", vm.state.value.customCategories.first().name)
    }

    @Test
    fun thePreflopPanelShowsFlopChancesAndPicksFlopTypes() = runComposeUiTest {
        // Callbacks write here, so asserts see what the panel chose.
        var subset = FlopSubset.ALL
        var dealt = 0
        setContent {
            PokerTheme(darkTheme = false) {
                PreflopPanel(HandRange.parse("88"), subset, onSubset = { subset = it }, onRandomFlop = { dealt++ })
            }
        }
        // The flop atlas is built in the background; a pair then shows its set chance.
        waitUntil(timeoutMillis = 120_000) { onAllNodes(hasTestTag("pre-made-SET")).fetchSemanticsNodes().isNotEmpty() }
        // 2 112 of the 19 600 flops left give 88 a set (not a full house): 10.8%, about 0.6 of its 6 combos.
        onNodeWithTag("pre-made-SET").assert(hasAnyDescendant(hasText("10.8%"))).assert(hasAnyDescendant(hasText("≈ 0.6")))
        onNodeWithTag("flop-types").performClick()
        onNodeWithTag("flop-MONOTONE").performClick()
        // Unticking MONOTONE removes it from subset.suits and keeps the other suit patterns.
        assertEquals(FlopSuits.entries.toSet() - FlopSuits.MONOTONE, subset.suits)
        onNodeWithTag("flop-types-random").performClick()
        // The random-flop button calls onRandomFlop once.
        assertEquals(1, dealt)
    }

    @Test
    fun hitStatsShowWhatTheNextStreetMakes() = runComposeUiTest {
        setContent {
            PokerTheme(darkTheme = false) {
                // Ts9s on QsJs2d holds a flush draw and a straight draw, and the Ks or 8s would
                // make a straight flush.
                HitStatsScreen(
                    "Hero", PlayerHand.Cards(listOf(Card.parse("Ts"), Card.parse("9s"))),
                    listOf("Qs", "Js", "2d").map(Card::parse), deadCards = 0L, showOdds = false,
                    contentPadding = PaddingValues(),
                )
            }
        }
        // The statistics are computed asynchronously, so the test waits for the first row before
        // checking the others.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("hit-FLUSH")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("hit-STRAIGHT").assertExists()
        onNodeWithTag("hit-STRAIGHT_FLUSH").assertExists()
    }
}
