/*
 * Drives the Pro trial and device linking against two local servers started once in the companion
 * object and reached through system properties set before the tests. A refused trial must still
 * start locally but stay unsynced in the store, and linking must show each refusal as a
 * LinkProblem in the view model's state.
 */
package com.selrefen.pokercalc.stubs

import com.selrefen.pokercalc.billing.BrowserCheckoutStore
import com.selrefen.pokercalc.billing.DesktopTrial
import com.selrefen.pokercalc.billing.LinkService
import com.selrefen.pokercalc.billing.TrialRecord
import com.selrefen.pokercalc.billing.WorkerTrialService
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.pro.LinkProblem
import com.selrefen.pokercalc.ui.pro.LinkViewModel
import com.selrefen.pokercalc.ui.pro.ProMessage
import com.selrefen.pokercalc.ui.pro.ProViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The trial and device linking against the worker stand-in on this machine, which refuses all. */
class RefusingWorkerTest {

    @Test
    fun aRefusedTrialStartsLocallyAndStaysUnsynced() {
        val kv = InMemoryStore()
        // Wired as DesktopTrial.service() wires it: the worker is reached through DesktopTrial.post.
        val trials = WorkerTrialService(DesktopTrial.sha256("pokercalc-trial-v1:test"), "linux", DesktopTrial::post)
        val vm = ProViewModel(BrowserCheckoutStore(kv, "key", null), kv, trials)
        // A fresh empty store has no trial record yet, so the trial is offered.
        assertTrue(vm.state.value.trialAvailable)
        vm.startTrial()
        // Waits until the start has finished: no busy flag and a message set; the timeout fails
        // the test after 5 seconds instead of hanging it.
        val started = runBlocking { withTimeout(5_000) { vm.state.first { it.busy == null && it.message != null } } }
        assertEquals(ProMessage.TRIAL_STARTED, started.message)
        assertEquals(7, started.trialDaysLeft)
        // The worker was reached and refused, so this is the local fallback, still to be sent.
        assertEquals(403, runBlocking { DesktopTrial.post("/v1/trial", "{}") }?.first)
        // The not-null assertion requires that the fallback wrote a record under TrialRecord.KEY.
        assertFalse(TrialRecord.decode(kv.getString(TrialRecord.KEY))!!.synced)
    }

    @Test
    fun linkingShowsTheWorkersRefusals() {
        val kv = InMemoryStore()
        val vm = LinkViewModel(BrowserCheckoutStore(kv, "key", null), kv, LinkService(DesktopTrial::post), "Test PC", "linux")
        // Blocks until the view model is no longer busy, so each step below reads a settled state.
        fun settled() = runBlocking { withTimeout(5_000) { vm.state.first { !it.busy } } }
        // Opening sends its own request, so it must settle before a code is submitted.
        vm.open()
        settled()
        // A code the worker never issued is unknown; a code for this user is refused.
        vm.submit("ABCD-2345")
        assertEquals(LinkProblem.UNKNOWN_CODE, settled().problem)
        vm.showCode()
        assertEquals(LinkProblem.FAILED, settled().problem)
    }

    companion object {
        private val worker = LicenceWorkerStandIn.start()
        private val billing = BillingServiceStandIn.start()

        @JvmStatic @BeforeAll
        fun pointAtStandIns() {
            System.setProperty("flopline.worker.url", worker.url)
            System.setProperty("flopline.revenuecat.url", billing.url)
        }

        @JvmStatic @AfterAll
        fun stopStandIns() {
            worker.stop(0)
            billing.stop(0)
            // Cleared so later test classes in the same JVM do not inherit these addresses.
            System.clearProperty("flopline.worker.url")
            System.clearProperty("flopline.revenuecat.url")
        }
    }
}
