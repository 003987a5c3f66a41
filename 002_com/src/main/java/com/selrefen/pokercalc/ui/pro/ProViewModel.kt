package com.selrefen.pokercalc.ui.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.ProAccess
import com.selrefen.pokercalc.billing.ProCache
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProOverride
import com.selrefen.pokercalc.billing.PurchaseResult
import com.selrefen.pokercalc.billing.StoreSnapshot
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.telemetry.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Pro controller: publishes entitlement state, persists the cache, refreshes it in the
 * background, and drives the purchase and restore flows.
 */
class ProViewModel(
    private val store: BillingStore,
    private val kv: KeyValueStore,
) : ViewModel() {

    private var cache: ProCache = ProCache.decode(kv.getString("pro"))
    private var snapshot: StoreSnapshot? = null
    private val _state = MutableStateFlow(ProUiState())

    val state: StateFlow<ProUiState> = _state.asStateFlow()
    private var override: ProOverride? = null
    private var overrideAllowed = false

    /**
     * Bumped whenever a purchase or a successful restore changes what [cache] knows about
     * ownership. A refresh stamps the version it started under and does not save if it has moved,
     * so a stale reply cannot overwrite a newer answer.
     */
    private var ownershipVersion = 0

    init {
        // Show the cached entitlement straight away so the UI is right at first frame.
        publish()
        refresh()
        // Purchases completing outside one of our own coroutines arrive through the store's updates.
        viewModelScope.launch { store.updates.collect { askStore() } }
    }

    /** Re-evaluate entitlement against the store. */
    fun refresh() {
        viewModelScope.launch { askStore() }
    }

    private suspend fun askStore() {
        // A purchase or restore can bump the version while the store call is suspended. The reply
        // then still updates the snapshot and price, but it is not saved over the newer cache.
        val asked = ownershipVersion
        val answer = store.snapshot()
        apply(answer, current = asked == ownershipVersion)
    }

    fun openPaywall(feature: ProFeature?, source: String = "settings") {
        // A feature id takes precedence over the source label for telemetry and later purchase
        // events.
        val from = feature?.id ?: source
        Telemetry.event("paywall_shown", "feature" to from)
        _state.update {
            it.copy(paywallOpen = true, paywallFeature = feature, paywallSource = from, message = null)
        }
        // Only refresh if no snapshot has ever arrived, so reopening the paywall does not query
        // the store again.
        if (snapshot == null) refresh()
    }

    fun closePaywall() = _state.update { it.copy(paywallOpen = false, message = null) }

    /** Whether to show the tester override menu. */
    fun setTesterMenuAllowed(allowed: Boolean) {
        overrideAllowed = allowed
        // Turning the menu off drops the active override but leaves the stored value in place.
        override = if (allowed) ProOverride.parse(kv.getString("proOverride")) else null
        publish()
    }

    fun setTesterOverride(value: ProOverride?) {
        // Setting an override is ignored unless the tester menu is allowed. A null value is stored
        // as an empty string.
        if (!overrideAllowed) return
        override = value
        kv.putString("proOverride", value?.name ?: "")
        publish()
    }

    /** Start the purchase flow. */
    fun buy() = act(ProBusy.PURCHASE) {
        val result = store.purchase("com.example.flopline.pro")
        Telemetry.event(
            "pro_purchase",
            "result" to result.name.lowercase(),
            "feature" to source(),
        )
        when (result) {
            PurchaseResult.PURCHASED -> {
                ownershipVersion++
                save(cache.copy(owned = true, pending = false))
                ProMessage.UNLOCKED
            }
            PurchaseResult.PENDING -> {
                ownershipVersion++
                save(cache.copy(pending = true))
                ProMessage.PENDING
            }
            // A declined sheet needs no explanation, and it leaves the paywall exactly as it was.
            PurchaseResult.CANCELLED -> null
            PurchaseResult.FAILED -> ProMessage.FAILED
            PurchaseResult.UNAVAILABLE -> ProMessage.UNAVAILABLE
        }
    }

    /** Ask the store again for existing entitlement. */
    fun restore() = act(ProBusy.RESTORE) {
        val restored = store.restore()
        // A successful read is a fresh answer about the account, so an older in-flight read must
        // not overwrite it.
        if (restored != null) ownershipVersion++
        apply(restored)
        val result = when {
            restored == null -> ProMessage.UNAVAILABLE
            // This is read after apply, so it reflects the restored snapshot.
            cache.owned -> ProMessage.RESTORED
            else -> ProMessage.NOTHING_TO_RESTORE
        }
        Telemetry.event("pro_restore", "result" to result.name.lowercase())
        result
    }

    private fun source(): String = _state.value.paywallSource

    private fun act(busy: ProBusy, block: suspend () -> ProMessage?) {
        // Only one purchase or restore runs at a time. A second call while busy is dropped, not
        // queued.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = busy, message = null) }
        viewModelScope.launch {
            val message = block()
            // Publish the entitlement from the updated cache before clearing busy, so the UI never
            // shows idle with stale access.
            publish()
            _state.update { it.copy(busy = null, message = message) }
        }
    }

    /**
     * Store what the store said, then publish. A null snapshot keeps the last known one, and the
     * cache is only updated when the read is [current].
     */
    private fun apply(newSnapshot: StoreSnapshot?, current: Boolean = true) {
        // A null read keeps the last snapshot, so the price stays known. When the read is not
        // current, only the snapshot and published state change.
        if (newSnapshot != null) snapshot = newSnapshot
        if (current) save(ProAccess.update(cache, newSnapshot))
        publish()
    }

    private fun save(cache: ProCache) {
        // Skipping an unchanged cache avoids rewriting storage on every refresh that finds nothing
        // new.
        if (cache == this.cache) return
        this.cache = cache
        kv.putString("pro", cache.encode())
    }

    private fun publish() {
        val real = ProAccess.entitlement(cache)
        _state.update {
            it.copy(
                entitlement = ProAccess.withOverride(real, override),
                real = real,
                override = override,
                price = snapshot?.price("com.example.flopline.pro") ?: it.price,
                everythingFree = store.everythingFree,
            )
        }
    }
}
