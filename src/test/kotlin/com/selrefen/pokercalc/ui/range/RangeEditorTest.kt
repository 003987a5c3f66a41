/*
 * Compose tests for the range editor: painting the 13×13 hand grid by touch, typing notation,
 * brush-weight keys, the equity map, and keeping typed text while a live host echoes edits back.
 * editor() hosts RangeEditorScreen behind a ProGate whose allowed set and asked list are fields of
 * the test, and stores the range given to onDone in done. The live tests host the screen directly
 * with a mutable host range, collect every onChange in sent, then feed those ranges back late.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProGate
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent as AwtKey
import javax.swing.JPanel

@OptIn(ExperimentalTestApi::class)
class RangeEditorTest {
    /**
     * Holds the range last passed to onDone, and stays null until range-done is clicked.
     */
    private var done: HandRange? = null
    private val asked = mutableListOf<ProFeature>()
    /**
     * The gate reads this set on every check, so adding a feature partway through a test unlocks
     * it at once.
     */
    private val allowed = mutableSetOf<ProFeature>()

    /** The editor for [initial]; features in [allowed] pass the gate, the rest ask for Pro. */
    private fun ComposeUiTest.editor(initial: HandRange = HandRange.EMPTY, dead: () -> Set<Card> = { emptySet() }, onHeat: () -> Unit = {}) {
        val gate = ProGate(allowed = { it in allowed }, requestUnlock = { f, _ -> asked += f })
        setContent {
            CompositionLocalProvider(LocalProGate provides gate) {
                PokerTheme(darkTheme = false) {
                    // computeBreakdown reports each call through onHeat and returns null, so the
                    // tests count calls without any real calculation.
                    RangeEditorScreen("Hero", initial, dead(), onDone = { r, _ -> done = r }, onCancel = {}, contentPadding = PaddingValues(),
                        computeBreakdown = { onHeat(); null })
                }
            }
        }
    }

    /** Taps the grid cell at [row], [col] (row 0, col 0 is AA). */
    private fun ComposeUiTest.tap(row: Int, col: Int) =
        onNodeWithTag("range-grid-keys").performTouchInput {
            // Clicks the centre of a cell. For example, row 1, column 1 lands at 1.5/13 of the
            // width and height.
            click(Offset(width * (col + 0.5f) / 13f, height * (row + 0.5f) / 13f))
        }

    @Test
    fun aCellPaintedOnTheGridIsTheNotationAndTheEquityMapAsksForPro() = runComposeUiTest {
        editor()
        tap(0, 0)
        onNodeWithTag("range-text").assertTextContains("AA")
        // A stroke from KK that runs just past the grid's top edge paints no cell out there.
        onNodeWithTag("range-grid-keys").performTouchInput {
            down(Offset(width * 1.5f / 13f, height * 1.5f / 13f))
            moveTo(Offset(width * 1.5f / 13f, -2f))
            up()
        }
        onNodeWithTag("range-done").performClick()
        // Only the tapped AA and the KK at the stroke's start are in the range.
        assertEquals(HandRange.parse("AA,KK"), done)
        onNodeWithTag("range-heat").performClick()
        // The equity map was not allowed, so clicking it asked for EQUITY_MAP instead of
        // computing.
        assertEquals(listOf(ProFeature.EQUITY_MAP), asked)
    }

    @Test
    fun notationTypedWithAnErrorKeepsTheLastGoodRange() = runComposeUiTest {
        editor(HandRange.parse("KK"))
        // "AZ" does not parse, so the whole text is rejected and the editor keeps KK.
        onNodeWithTag("range-text").performTextReplacement("QQ+,AZ")
        onNodeWithTag("range-done").performClick()
        assertEquals(HandRange.parse("KK"), done)
        onNodeWithTag("range-text").performTextReplacement("QQ+")
        onNodeWithTag("range-done").performClick()
        assertEquals(HandRange.parse("QQ+"), done)
    }

    @Test
    fun aBrushWeightKeyNeedsProAndThenPaintsThatWeight() = runComposeUiTest {
        editor()
        // BrushKeys is shared. Sending weight 50 while WEIGHTS is locked only asks for Pro.
        BrushKeys.send(50)
        waitForIdle()
        assertEquals(listOf(ProFeature.WEIGHTS), asked)
        allowed += ProFeature.WEIGHTS
        BrushKeys.send(50)
        waitForIdle()
        // The second send is accepted and consumed, so nothing is left pending.
        assertNull(BrushKeys.pending.value)
        tap(0, 0)
        onNodeWithTag("range-done").performClick()
        val aces = HandClass.atGrid(0, 0).combos()
        // Every AA combo painted with the chosen brush carries weight 50.
        assertEquals(List(aces.size) { 50 }, aces.map { done!!.weight(it) })
    }

    @Test
    fun theEquityMapIsComputedAgainWhenTheKnownCardsChange() = runComposeUiTest {
        allowed += ProFeature.EQUITY_MAP
        // dead is Compose state read inside setContent through the dead lambda, so changing it
        // recomposes the editor with the new known cards.
        var dead by mutableStateOf(emptySet<Card>())
        var computed = 0
        editor(HandRange.parse("AA"), { dead }) { computed++ }
        onNodeWithTag("range-heat").performClick()
        waitUntil { computed == 1 }
        // The study bench keeps the editor open while a board card is dealt.
        dead = setOf(Card.parse("2c"))
        // A new dead card set makes the open equity map compute again.
        waitUntil { computed == 2 }
    }

    @Test
    fun aLateEchoOfTheHostDoesNotUndoWhatWasTypedSince() = runComposeUiTest {
        var host by mutableStateOf(HandRange.EMPTY)
        val sent = mutableListOf<HandRange>()
        setContent {
            PokerTheme(darkTheme = false) {
                RangeEditorScreen("Hero", host, emptySet(), onDone = { _, _ -> }, onCancel = {}, contentPadding = PaddingValues(),
                    live = true, onChange = { r, _ -> sent += r })
            }
        }
        onNodeWithTag("range-text").performTextReplacement("AA")
        onNodeWithTag("range-text").performTextReplacement("AA,KK")
        waitForIdle()
        // The host takes the first edit only now, after the second was typed.
        host = sent.first()
        waitForIdle()
        onNodeWithTag("range-text").assertTextContains("AA,KK")
        // A change from outside (an undo) still shows.
        host = HandRange.parse("QQ")
        // "QQ" is not an edit this screen sent, so it replaces the field text.
        waitForIdle()
        onNodeWithTag("range-text").assertTextContains("QQ")
    }

    @Test
    fun textTypedOverStaysAsTypedWhileTheHostCatchesUp() = runComposeUiTest {
        var host by mutableStateOf(HandRange.EMPTY)
        val sent = mutableListOf<HandRange>()
        setContent {
            PokerTheme(darkTheme = false) {
                RangeEditorScreen("Hero", host, emptySet(), onDone = { _, _ -> }, onCancel = {}, contentPadding = PaddingValues(),
                    live = true, onChange = { r, _ -> sent += r })
            }
        }
        // Each character is typed separately, with a wait after each, so every partial edit is
        // sent to onChange.
        val field = onNodeWithTag("range-text")
        "AA, KK".forEach { field.performTextInput("$it"); waitForIdle() }
        // The user deletes KK again before the host has taken any edit.
        field.performTextReplacement("AA")
        waitForIdle()
        // Each edit that was sent is fed back to the host in order, and after every one the field
        // must still read "AA".
        sent.toList().forEach { host = it; waitForIdle(); field.assertTextEquals("AA") }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aCharacterTypedWithCtrlHeldStaysOutOfTheField() = runComposeUiTest {
        editor()
        // Each typed character is built with a native AWT KEY_TYPED event carrying the character,
        // with CTRL_DOWN_MASK set when ctrl is true.
        val field = onNodeWithTag("range-text")
        field.requestFocus()
        // On the desktop a shortcut such as Ctrl+6 still sends its typed '6' after the key-down.
        fun typed(c: Char, ctrl: Boolean) = field.performKeyPress(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, isCtrlPressed = ctrl,
            nativeEvent = AwtKey(JPanel(), AwtKey.KEY_TYPED, 0L, if (ctrl) AwtKey.CTRL_DOWN_MASK else 0, AwtKey.VK_UNDEFINED, c)))
        "KK".forEach { typed(it, false) }
        // The '6' arrives with Ctrl held, so the field must ignore it and stay "KK".
        typed('6', true)
        field.assertTextEquals("KK")
    }
}
