package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.pro.ProMessage
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.pro.ProViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProAccessTest {
    private fun ProViewModel.settled(check: (ProUiState) -> Boolean) =
        runBlocking { withTimeout(5_000) { state.first { it.busy == null && check(it) } } }

    @Test
    fun buyingProUnlocksAndIsRememberedAtTheNextStart() {
        val kv = InMemoryStore()
        val store = FakeBillingStore(price = "$9.99")
        val vm = ProViewModel(store, kv, trials = null)
        assertFalse(vm.settled { it.price != null }.allows(ProFeature.NEXT_CARD))
        vm.buy()
        val bought = vm.settled { it.message != null }
        assertEquals(ProMessage.UNLOCKED, bought.message)
        assertTrue(bought.owned && bought.allows(ProFeature.NEXT_CARD))
        // The next start knows the verdict before the store answers, even with the store offline.
        store.available = false
        assertTrue(ProViewModel(store, kv, trials = null).state.value.owned)
    }

    @Test
    fun testerOverrideOnlyWhenAllowedAndNeverChangesTheStoreVerdict() {
        val kv = InMemoryStore()
        val vm = ProViewModel(FakeBillingStore(), kv, trials = null)
        vm.settled { it.price != null }
        vm.setTesterOverride(ProOverride.PRO)
        assertFalse(vm.state.value.unlocked)
        vm.setTesterMenuAllowed(true)
        vm.setTesterOverride(ProOverride.PRO)
        assertTrue(vm.state.value.unlocked)
        assertFalse(vm.state.value.storeEntitlement.unlocked)
        // Forbidding drops it; the saved pin comes back only when allowed again.
        vm.setTesterMenuAllowed(false)
        assertFalse(vm.state.value.unlocked)
    }

    @Test
    fun localTrialUnlocksUntilItsEndAndIsOfferedOnce() {
        var now = 1_000_000L
        val kv = InMemoryStore()
        // A trial service that is never reached, but lets a trial start offline.
        val unreachable = object : TrialService {
            override suspend fun start(offlineStart: Long?): TrialRecord? = null
        }
        val vm = ProViewModel(FakeBillingStore(), kv, trials = unreachable, now = { now })
        assertTrue(vm.state.value.trialAvailable)
        vm.startTrial()
        val started = vm.settled { it.message != null }
        assertEquals(ProMessage.TRIAL_STARTED, started.message)
        assertTrue(started.onTrial)
        assertEquals(7, started.trialDaysLeft)
        assertFalse(started.trialAvailable)
        // A later start sees the kept record; at its end the trial is over and nothing is open.
        now += TrialRecord.SECONDS
        val later = ProViewModel(FakeBillingStore(), kv, trials = unreachable, now = { now })
        assertFalse(later.state.value.unlocked)
        later.startTrial()
        assertEquals(ProMessage.TRIAL_ENDED, later.settled { it.message != null }.message)
    }

    @Test
    fun entitlementRules() {
        val owned = ProCache(owned = true, pending = true)
        val trial = TrialRecord.local(100)
        // Owning wins over pending and over a trial; pending alone opens nothing.
        assertEquals(Entitlement(unlocked = true, trialUsed = true), ProAccess.entitlement(owned, trial, 200))
        assertEquals(Entitlement(pending = true), ProAccess.entitlement(ProCache(pending = true), null, 200))
        // A running trial unlocks without ownership; exactly at its end it is over.
        val onTrial = ProAccess.entitlement(ProCache(), trial, 200)
        assertTrue(onTrial.unlocked && !onTrial.owned)
        assertEquals(trial.endsAt, onTrial.trialEndsAt)
        assertFalse(ProAccess.entitlement(ProCache(), trial, trial.endsAt).unlocked)
        // The override pins either side; none leaves the real verdict.
        assertTrue(ProAccess.withOverride(Entitlement(), ProOverride.PRO).allows(ProFeature.WEIGHTS))
        assertFalse(ProAccess.withOverride(onTrial, ProOverride.FREE).unlocked)
        assertEquals(onTrial, ProAccess.withOverride(onTrial, ProOverride.parse("pro")))
    }

    @Test
    fun storeSnapshotsFoldIntoTheCache() {
        val pro = ProProducts.PRO
        val pending = StoreSnapshot(emptyList(), listOf(OwnedProduct(pro, 1, pending = true)))
        assertEquals(ProCache(pending = true), ProAccess.update(ProCache(), pending))
        val settled = StoreSnapshot(emptyList(), listOf(OwnedProduct(pro, 1, pending = true), OwnedProduct(pro, 2)))
        assertEquals(ProCache(owned = true), ProAccess.update(ProCache(), settled))
        // A failed read keeps the cache; an answer without the product relocks.
        assertEquals(ProCache(owned = true), ProAccess.update(ProCache(owned = true), null))
        assertEquals(ProCache(), ProAccess.update(ProCache(owned = true), StoreSnapshot(emptyList(), emptyList())))
        // The cache round-trips, and anything unreadable is free.
        assertEquals(ProCache(owned = true, pending = true), ProCache.decode(ProCache(true, true).encode()))
        assertEquals(ProCache(), ProCache.decode("v2;owned"))
        assertNull(ProOverride.parse(""))
    }
}
