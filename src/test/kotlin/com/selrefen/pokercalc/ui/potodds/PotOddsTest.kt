/*
 * Tests the pot odds calculator in two ways. The first test types into the screen's tagged fields
 * and reads the verdict; the second calls the view model setters directly to check how inputs are
 * cleaned and when derived values become null. Inputs are saved in the store passed to
 * PotOddsViewModel, so a second view model built on the same store starts with the same values.
 */
package com.selrefen.pokercalc.ui.potodds

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PotOddsTest {
    @Test
    fun potAndCallGiveTheRequiredEquityAndYourEquityTheVerdict() = runComposeUiTest {
        val store = InMemoryStore()
        val vm = PotOddsViewModel(store)
        setContent {
            val state by vm.state.collectAsState()
            PokerTheme(darkTheme = false) { PotOddsScreen(state, vm, null, PaddingValues()) }
        }
        onNodeWithTag("pot-input").performTextReplacement("100")
        onNodeWithTag("call-input").performTextReplacement("50")
        // A call of 50 into a pot of 100 needs 50 / (100 + 50) = 33.3% equity.
        onNodeWithText("33.3%").assertExists()
        // 40% of a 100 pot against 60% of a 50 call: +10, a call.
        onNodeWithTag("equity-input").performTextReplacement("40")
        // The search is limited to nodes under the verdict tag, so only the verdict's own "Call"
        // text counts.
        onNode(hasText("Call") and hasAnyAncestor(hasTestTag("verdict"))).assertExists()
        // At 30%: 0.3 × 100 − 0.7 × 50 = 30 − 35 = −5, so the verdict turns to Fold.
        onNodeWithTag("equity-input").performTextReplacement("30")
        onNode(hasText("Fold") and hasAnyAncestor(hasTestTag("verdict"))).assertExists()
        // The inputs are kept for the next start.
        assertEquals("30", PotOddsViewModel(store).state.value.equity)
    }

    @Test
    fun inputsAreCleanedAndOutOfRangeValuesYieldNothing() {
        val vm = PotOddsViewModel(InMemoryStore())
        // Spaces and letters are dropped while digits and the comma remain, so "1 000,5 chips"
        // becomes "1000,5".
        vm.setPot("1 000,5 chips")
        // The fourteen-digit input is cut to its first twelve digits.
        vm.setToCall("12345678901234")
        // Outs are clamped to MAX_OUTS above and to 0 below, as the -3 case shows.
        vm.setOuts(30)
        assertEquals("1000,5", vm.state.value.pot)
        assertEquals("123456789012", vm.state.value.toCall)
        assertEquals(PotOddsViewModel.MAX_OUTS, vm.state.value.outs)
        vm.setOuts(-3)
        assertEquals(0, vm.state.value.outs)
        // Equity above 100% counts as not set, so there is no EV; nothing to call gives no ratio.
        vm.setEquity("150")
        vm.setToCall("0")
        assertNull(vm.state.value.callEv)
        assertNull(vm.state.value.oddsRatio)
        // With both the pot and the call at 0, the required equity would be 0 / 0, so it is null.
        vm.setPot("0")
        assertNull(vm.state.value.requiredEquity)
    }
}
