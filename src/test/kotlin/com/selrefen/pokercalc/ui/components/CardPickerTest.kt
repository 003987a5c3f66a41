/*
 * Composes CardPickerSheet with As marked as used and records picks and dismissals in local
 * variables. Tapping and typing rank then suit must both pick a card, a used card must not be
 * picked either way, and Escape must dismiss the sheet.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class CardPickerTest {
    @Test
    fun aCardIsPickedByTapOrByRankThenSuitButNotWhenUsed() = runComposeUiTest {
        val picked = mutableListOf<Card>()
        var dismissed = 0
        setContent {
            PokerTheme(darkTheme = false) {
                CardPickerSheet("Board", used = setOf(Card.parse("As")), current = null, onPick = { picked += it }, onRemove = {}, onDismiss = { dismissed++ })
            }
        }
        onNodeWithTag("pick-Kh").performClick()
        // As is in used, so this click adds nothing.
        onNodeWithTag("pick-As").performClick()
        // Q then D picks Qd; A then S names the used As and is ignored.
        onNodeWithTag("pick-Qd").performKeyInput { pressKey(Key.Q); pressKey(Key.D); pressKey(Key.A); pressKey(Key.S) }
        assertEquals(listOf(Card.parse("Kh"), Card.parse("Qd")), picked)
        // Escape sent to the sheet dismisses it once.
        onNodeWithTag("pick-Qd").performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, dismissed)
    }
}
