/*
 * Tests BrowserCheckoutStore, which sells Pro by opening a checkout link in a browser and learns
 * ownership by asking a billing service over HTTP. Each test builds the store on an InMemoryStore,
 * sometimes wrapped in a ProViewModel. The service address comes from a system property. The
 * companion starts one shared local server before all tests and stops it after them. Any test that
 * aims the property elsewhere puts the shared URL back in a finally block, so later tests still
 * reach a live server.
 */
package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.stubs.BillingServiceStandIn
import com.selrefen.pokercalc.stubs.url
import com.selrefen.pokercalc.ui.pro.ProMessage
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class BrowserCheckoutStoreTest {
    /**
     * Waits up to five seconds for the first state where no operation is busy and the check holds,
     * and returns that state. withTimeout throws if no such state arrives.
     */
    private fun ProViewModel.settled(check: (ProUiState) -> Boolean) =
        runBlocking { withTimeout(5_000) { state.first { it.busy == null && check(it) } } }

    @Test
    fun buyingOpensTheCheckoutAndAnUnpaidUserHasNothingToRestore() {
        val kv = InMemoryStore()
        val opened = mutableListOf<URI>()
        // browse records each URI instead of starting a browser, so the test can check exactly
        // what would have been opened.
        val store = BrowserCheckoutStore(kv, "key", "https://checkout.example/pro", browse = { opened += it }, checkMillis = 1)
        val vm = ProViewModel(store, kv, trials = null)
        assertTrue(vm.state.value.purchaseInBrowser && vm.state.value.canBuy)
        vm.buy()
        // The billing service never reports the purchase, so the wait ends with nothing to tell.
        val bought = vm.settled { true }
        assertNull(bought.message)
        assertFalse(bought.unlocked)
        // The shareable id must be fl_ followed by 32 lowercase hex digits. The only URI opened is
        // the checkout link plus a slash and that id, which ties the checkout to this user.
        val user = runBlocking { store.shareableUserId() }!!
        assertTrue(user.matches(Regex("fl_[0-9a-f]{32}")))
        assertEquals(listOf(URI("https://checkout.example/pro/$user")), opened)
        // The shared server reports no purchase for this user, so restoring ends with
        // NOTHING_TO_RESTORE.
        vm.restore()
        assertEquals(ProMessage.NOTHING_TO_RESTORE, vm.settled { it.message != null }.message)
    }

    @Test
    fun anEntitlementInForceIsOwnedAndAdoptingAsksForTheOtherUser() = runBlocking {
        // A service that has sold Pro to "fl_owner" only; an expired entitlement no longer counts.
        val paid = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every subscriber lookup gets a 200. Only a path ending in /fl_owner gets
            // entitlements: a pro one with a null expires_date and an old one whose expires_date
            // has already passed.
            createContext("/v1/subscribers/") { ex ->
                val owner = ex.requestURI.path.endsWith("/fl_owner")
                val body = if (!owner) """{"subscriber":{"entitlements":{}}}""" else """{"subscriber":{"entitlements":{""" +
                    """"pro":{"product_identifier":"${ProProducts.PRO}","purchase_date":"2024-05-01T10:00:00Z","expires_date":null},""" +
                    """"old":{"product_identifier":"old","purchase_date":"2020-01-01T00:00:00Z","expires_date":"2021-01-01T00:00:00Z"}}}}"""
                // The header length uses body.length, which equals the byte count only because the
                // body is plain ASCII.
                ex.sendResponseHeaders(200, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // Aims the store at this test's server; the finally block puts back the shared server's
        // URL.
        System.setProperty("flopline.revenuecat.url", paid.url)
        try {
            val store = BrowserCheckoutStore(InMemoryStore(), "key", "https://checkout.example/pro", browse = {}, checkMillis = 1)
            // The store's own generated user has no entitlements, so restore returns a snapshot
            // that does not own PRO.
            assertFalse(store.restore()!!.owns(ProProducts.PRO))
            assertTrue(store.adopt("fl_owner"))
            val restored = store.restore()!!
            // Only the pro entitlement survives, because the expired one no longer counts. Its
            // purchase_date comes back as epoch milliseconds, 1_714_557_600_000.
            assertEquals(listOf(OwnedProduct(ProProducts.PRO, 1_714_557_600_000)), restored.owned)
            assertEquals(PurchaseResult.PURCHASED, store.purchase(ProProducts.PRO))
        } finally {
            paid.stop(0)
            System.setProperty("flopline.revenuecat.url", billing.url)
        }
    }

    @Test
    fun withoutLinkBrowserOrServiceNothingIsBoughtOrRestored() = runBlocking {
        // With no checkout link, canBuy is false and purchase reports UNAVAILABLE instead of
        // trying a browser.
        val noLink = BrowserCheckoutStore(InMemoryStore(), "key", null)
        assertFalse(noLink.canBuy)
        assertEquals(PurchaseResult.UNAVAILABLE, noLink.purchase(ProProducts.PRO))
        // A browse function that throws makes purchase report FAILED rather than pass the
        // exception on.
        val noBrowser = BrowserCheckoutStore(InMemoryStore(), "key", "https://checkout.example/pro", browse = { error("no browser") })
        assertEquals(PurchaseResult.FAILED, noBrowser.purchase(ProProducts.PRO))
        // Nothing listens on port 1 here: the service is out of reach.
        System.setProperty("flopline.revenuecat.url", "http://127.0.0.1:1")
        try {
            // An unreachable service gives null from restore, as distinct from a snapshot with
            // nothing owned.
            assertNull(noLink.restore())
        } finally {
            System.setProperty("flopline.revenuecat.url", billing.url)
        }
    }

    companion object {
        /**
         * One server serves the whole class; it starts when the companion is initialized.
         */
        private val billing = BillingServiceStandIn.start()

        @JvmStatic @BeforeAll
        fun pointAtStandIn() { System.setProperty("flopline.revenuecat.url", billing.url) }

        @JvmStatic @AfterAll
        fun stopStandIn() {
            billing.stop(0)
            // Clearing the property keeps later test classes from reaching the stopped server.
            System.clearProperty("flopline.revenuecat.url")
        }
    }
}
