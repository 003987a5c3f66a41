/*
 * Compose UI tests that drive the equity screen through its view model and check what appears on
 * screen. Each test creates an EquityViewModel over an InMemoryStore with zero debounce and hosts
 * EquityScreen in a light PokerTheme that collects vm.state. Input comes either from tapping
 * tagged nodes or from calling vm.enter before the content is set. AppCommands and Toasts.current
 * are shared objects, so the share tests send commands through them and reset the toast first. The
 * image test replaces LocalProGate and LocalShareImage so that it can control the Pro check and
 * capture the bytes produced.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.Toasts
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProGate
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class EquityScreenTest {
    @Test
    fun twoHandsAndAFlopPickedOnScreenShowTheirEquities() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        setContent {
            // collectAsState recomposes the screen on every state change, so state changes made
            // through vm appear on screen.
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) { EquityScreen(state, vm, PaddingValues()) }
        }
        // Each tap on a slot opens the picker there; picking moves on to the next empty slot.
        fun pickInto(slot: String, vararg cards: String) {
            // Tapping a slot opens the picker there. Each pick tag then places one card and moves
            // to the next empty slot.
            onNodeWithTag(slot).performClick()
            cards.forEach { onNodeWithTag("pick-$it").performClick() }
            // picker-done is clicked only if it still exists. When the picker has already closed,
            // there is no node, and performClick on a missing node would fail the test.
            if (onAllNodes(hasTestTag("picker-done")).fetchSemanticsNodes().isNotEmpty()) {
                onNodeWithTag("picker-done").performClick()
            }
        }
        pickInto("p0-c0", "As", "Ah")
        pickInto("p1-c0", "Ks", "Kh")
        // Three picks starting at board-0 fill the flop slots 0 to 2. The turn and river stay
        // null, as the next assertion checks.
        pickInto("board-0", "2c", "7d", "9h")
        assertEquals(listOf(card("As"), card("Ah")), vm.state.value.players[0].cards)
        assertEquals(listOf(card("2c"), card("7d"), card("9h"), null, null), vm.state.value.board)
        // awaitResult waits for the calculation to finish. The !! fails the test if no result
        // came.
        val result = vm.awaitResult().result!!
        // waitForIdle lets the screen recompose with the new result before the nodes are searched.
        waitForIdle()
        // Each player's badge shows its equity, and the status line how it was worked out.
        result.players.forEach { onNodeWithText(formatEquity(it.equity, false)).assertExists() }
        onNodeWithTag("status-text", useUnmergedTree = true).assertTextContains("990", substring = true)
    }

    @Test
    fun aHoldemHandOnTheFlopShowsItsOuts() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        // enter fills slots from the given slot onward, so Jh goes to seat 0's first hole slot and
        // Th to its second.
        vm.enter(Slot.Hole(0, 0), "Jh", "Th")
        vm.enter(Slot.Board(0), "Ks", "Qh", "2c")
        setContent {
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) { EquityScreen(state, vm, PaddingValues()) }
        }
        // An ace or a nine makes the straight, a jack or a ten a pair: 14 of 47, 51.2% by the river.
        onNodeWithTag("p0-outs").assertTextContains("14 outs · 51.2%")
    }

    @Test
    fun savingTheSameSpotTwiceKeepsOneThatTheSpotsListShowsOnce() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        vm.enter(Slot.Hole(1, 0), "Ks", "Kh")
        // Saving under the same name twice keeps one entry, not two.
        repeat(2) { vm.saveSpot("AsAh vs KsKh") }
        assertEquals(1, vm.state.value.savedSpots.size)
        // The spots list is opened before setContent, so it is showing on the first composition.
        vm.openSpots()
        setContent {
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) { EquityScreen(state, vm, PaddingValues()) }
        }
        // Exactly one node carries the spot name, so the saved spot is listed once.
        onAllNodesWithText("AsAh vs KsKh").assertCountEquals(1)
    }

    @Test
    fun theShareTextCommandCopiesTheSpotAndShowsAToast() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        // Toasts.current is shared across tests. It is cleared here so the wait below cannot be
        // satisfied by an earlier test's toast.
        Toasts.current.value = null
        setContent {
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) { EquityScreen(state, vm, PaddingValues()) }
        }
        // The command goes through the shared AppCommands object, and the composed screen picks it
        // up from there.
        AppCommands.send(AppCommand.SHARE_TEXT)
        waitUntil(timeoutMillis = 5_000) { Toasts.current.value != null }
        // Once handled, the command is cleared from pending so it cannot run a second time.
        assertNull(AppCommands.pending.value)
    }

    @Test
    fun theShareImageIsAPngBehindTheProGate() = runComposeUiTest {
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        vm.enter(Slot.Hole(0, 0), "As", "Ah")
        // The allowed lambda reads unlocked every time it is called, so setting it to true later
        // opens the gate without building a new ProGate.
        var unlocked = false
        var asked: ProFeature? = null
        // requestUnlock records which feature asked, and that is all it does.
        val gate = ProGate(allowed = { unlocked }, requestUnlock = { feature, _ -> asked = feature })
        var png: ByteArray? = null
        setContent {
            val state by vm.state.collectAsState()
            // LocalShareImage is given a lambda that keeps the bytes the screen hands over.
            CompositionLocalProvider(LocalProGate provides gate, LocalShareImage provides { png = it }) {
                PokerTheme(darkTheme = false) { EquityScreen(state, vm, PaddingValues()) }
            }
        }
        // Locked: the command only asks for Pro.
        AppCommands.send(AppCommand.SHARE_IMAGE)
        waitUntil(timeoutMillis = 5_000) { asked != null }
        assertEquals(ProFeature.SHARE_IMAGE, asked)
        // While the gate is locked, the share sheet with its send button never opens.
        onNodeWithTag("share-send").assertDoesNotExist()
        unlocked = true
        AppCommands.send(AppCommand.SHARE_IMAGE)
        // With the gate now open, the same command opens the share sheet. The test waits until its
        // send button exists.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("share-send")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("share-send").performClick()
        waitUntil(timeoutMillis = 10_000) { png != null }
        // copyOf(4) takes the first four bytes and checks them against the start of the PNG file
        // signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png!!.copyOf(4))
    }
}
