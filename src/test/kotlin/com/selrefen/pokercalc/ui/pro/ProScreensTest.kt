/*
 * Compose tests for the Pro paywall, the trial and the tester menu, plus two helpers:
 * TestBillingStore and refusingWorker, which answers 403 to every request. ProHost wraps one
 * "tool" text whose click runs BOARD_BREAKDOWN through LocalProGate. While locked, that click
 * opens the paywall; once unlocked, it runs the callback. Tests supply trials as null or as a
 * WorkerTrialService, and fix the clock with a now lambda, so trial lengths and stored records can
 * be compared exactly.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.OwnedProduct
import com.selrefen.pokercalc.billing.ProAccess
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProProducts
import com.selrefen.pokercalc.billing.PurchaseResult
import com.selrefen.pokercalc.billing.StoreProduct
import com.selrefen.pokercalc.billing.StoreSnapshot
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.billing.TrialRecord
import com.selrefen.pokercalc.billing.WorkerTrialService
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A store in test code: it answers as paid or unpaid, as [paid] says at the time of asking. */
internal class TestBillingStore(var paid: Boolean = false) : BillingStore {
    /**
     * The snapshot is rebuilt on every call from the current paid value, so changing paid shows up
     * in the next snapshot or restore. It lists one product, PRO at $9.99, and marks it owned only
     * when paid is true.
     */
    private fun now() = StoreSnapshot(
        listOf(StoreProduct(ProProducts.PRO, "$9.99")),
        if (paid) listOf(OwnedProduct(ProProducts.PRO, 1L)) else emptyList(),
    )
    override suspend fun snapshot() = now()
    /**
     * A purchase succeeds only when paid is already true. The store records nothing itself.
     */
    override suspend fun purchase(productId: String) = if (paid) PurchaseResult.PURCHASED else PurchaseResult.FAILED
    override suspend fun restore() = now()
}

/** The licence worker as its stand-in behaves: every request is refused. */
internal val refusingWorker: suspend (String, String) -> Pair<Int, String>? = { _, _ -> 403 to """{"error":"refused"}""" }

@OptIn(ExperimentalTestApi::class)
class ProScreensTest {
    private fun ComposeUiTest.host(vm: ProViewModel, testerMenu: Boolean = false, onTool: () -> Unit = {}) = setContent {
        PokerTheme(darkTheme = false) {
            ProHost(vm, testerMenu = testerMenu) {
                val gate = LocalProGate.current
                // gate.run either runs onTool directly or asks for the feature to be unlocked.
                Text("tool", Modifier.testTag("tool").clickable { gate.run(ProFeature.BOARD_BREAKDOWN, onTool) })
            }
        }
    }

    private fun ComposeUiTest.waitForText(tag: String, text: String) =
        waitUntil(timeoutMillis = 5_000) {
            // This matches the tagged node or any node beneath it whose text contains the given
            // substring.
            onAllNodes((hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

    @Test
    fun aLockedToolOpensThePaywallAndRunsOnceBoughtFromAPayingStore() = runComposeUiTest {
        val store = TestBillingStore(paid = false)
        // Counts how many times the gated tool actually ran.
        var ran = 0
        host(ProViewModel(store, InMemoryStore(), trials = null)) { ran++ }
        onNodeWithTag("tool").performClick()
        waitForText("paywall-price", "$9.99")
        onNodeWithTag("paywall-restore").performClick()
        // Restoring against an unpaid store finds no owned product.
        waitForText("paywall-message", "No earlier purchase was found.")
        onNodeWithTag("paywall-buy").performClick()
        waitForText("paywall-message", "The purchase failed.")
        // Neither the refused restore nor the failed purchase ran the tool.
        assertEquals(0, ran)
        // Flipping paid makes the next purchase succeed.
        store.paid = true
        onNodeWithTag("paywall-buy").performClick()
        waitForText("paywall-done", "Pro is unlocked.")
        onNodeWithTag("paywall-continue").performClick()
        // The tool held back by the gate runs once, after continue is clicked.
        waitUntil(timeoutMillis = 5_000) { ran == 1 }
    }

    @Test
    fun thePaywallOpenedAtTheOmahaGateHighlightsTheOmahaLine() = runComposeUiTest {
        val vm = ProViewModel(TestBillingStore(), InMemoryStore(), trials = null)
        host(vm)
        // Opening the paywall for a named feature highlights that feature's line.
        vm.openPaywall(ProFeature.OMAHA_5_6)
        onNode(hasAnyAncestor(hasTestTag("paywall-highlight")) and hasText("Omaha", substring = true)).assertExists()
    }

    @Test
    fun aRefusedTrialFallsBackToALocalSevenDayTrial() = runComposeUiTest {
        val kv = InMemoryStore()
        // The trial service is refused on every request, and now is fixed at 1000.
        val vm = ProViewModel(TestBillingStore(), kv, WorkerTrialService("machine", "linux", refusingWorker), now = { 1_000L })
        host(vm)
        vm.openPaywall(null)
        onNodeWithTag("paywall-trial").performClick()
        waitForText("paywall-done", "Your free trial has started.")
        assertTrue(vm.state.value.onTrial)
        // A trial started locally lasts seven days.
        assertEquals(7, vm.state.value.trialDaysLeft)
        // The store holds a local trial record that starts at the fixed now.
        assertEquals(TrialRecord.local(1_000L), TrialRecord.decode(kv.getString(TrialRecord.KEY)))
    }

    @Test
    fun theTesterMenuForcesProOnlyWhereTestersAreAllowed() = runComposeUiTest {
        val kv = InMemoryStore()
        val vm = ProViewModel(TestBillingStore(), kv, trials = null)
        host(vm, testerMenu = true)
        waitForIdle()
        // TesterMenu is shared, and shake opens the tester menu in the hosted ProHost.
        TesterMenu.shake()
        onNodeWithTag("tester-pro").performClick()
        waitUntil(timeoutMillis = 5_000) { vm.state.value.unlocked }
        // The tester-real line still reports the store's real free status while Pro is forced.
        onNodeWithTag("tester-real").assertTextContains("free", substring = true)
        // The forced Pro is kept in the key-value store under OVERRIDE_KEY.
        assertEquals("PRO", kv.getString(ProAccess.OVERRIDE_KEY))
        // The stored pin means nothing where the tester menu is not allowed.
        val elsewhere = ProViewModel(TestBillingStore(), kv, trials = null)
        // This view model reads the same store, yet once the tester menu is disallowed the stored
        // override no longer unlocks Pro.
        elsewhere.setTesterMenuAllowed(false)
        assertFalse(elsewhere.state.value.unlocked)
    }

    @Test
    fun theLastDayOfATrialOpensThePaywallOnce() = runBlocking {
        val kv = InMemoryStore()
        // The clock is fixed at day 10. The stored trial is synced, began six days earlier and
        // ends just after now.
        val now = 10 * TrialRecord.DAY
        kv.putString(TrialRecord.KEY, TrialRecord(now - 6 * TrialRecord.DAY, now + 3_600, synced = true).encode())
        val vm = ProViewModel(TestBillingStore(), kv, trials = null, now = { now })
        // Nothing opens the paywall here, so the view model must open it by itself from the stored
        // trial.
        withTimeout(5_000) { while (!vm.state.value.paywallOpen) delay(10) }
        assertEquals("trial_reminder", vm.state.value.paywallSource)
        vm.closePaywall()
        // After closing, a refresh over the same trial must not reopen the paywall. The delay
        // gives any reopen time to happen before the check.
        vm.refresh()
        delay(300)
        assertFalse(vm.state.value.paywallOpen)
    }
}
