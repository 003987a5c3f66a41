/*
 * An in-memory billing store whose map from product id to purchase millis drives snapshots,
 * purchases and restores. When available is false, snapshot, restore and shareableUserId return
 * null and purchase returns UNAVAILABLE. When nextResult is not PURCHASED, purchase returns it and
 * ownership stays the same. grant and revoke change the map, write it through persist when one is
 * given, and signal updates. The companion builds instances from a mode string.
 */
package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.KeyValueStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class FakeBillingStore(
    owned: Map<String, Long> = emptyMap(),
    private val price: String = "$24.99",
    var available: Boolean = true,
    var nextResult: PurchaseResult = PurchaseResult.PURCHASED,
    private val clock: () -> Long = ::epochMillis,
    private val persist: KeyValueStore? = null,
) : BillingStore {
    /**
     * Any stored value replaces the constructor map, even one whose parts are all malformed,
     * because decode then gives an empty map rather than null.
     */
    private val owned = (persist?.getString(OWNED_KEY)
        ?.let { decode(it) } ?: owned).toMutableMap()

    /**
     * A buffer of one lets tryEmit succeed without suspending, but a second signal sent before
     * collection may be dropped.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val updates: Flow<Unit> = changes

    var reviewRequests = 0
        private set
    var userId: String = "fl_" + "0".repeat(32)
        private set

    override suspend fun snapshot(): StoreSnapshot? = when {
        !available -> null
        else -> StoreSnapshot(
            products = listOf(StoreProduct(ProProducts.PRO, price)),
            owned = owned.map { (id, at) -> OwnedProduct(id, at) },
        )
    }

    override suspend fun purchase(productId: String): PurchaseResult = when {
        !available -> PurchaseResult.UNAVAILABLE
        nextResult != PurchaseResult.PURCHASED -> nextResult
        else -> {
            // An already owned product keeps its first purchase time, so a repeat purchase does
            // not move it.
            owned[productId] = owned[productId] ?: clock()
            save()
            PurchaseResult.PURCHASED
        }
    }

    override suspend fun restore(): StoreSnapshot? = snapshot()

    override suspend fun shareableUserId(): String? = if (available) userId else null

    override suspend fun adopt(appUserId: String): Boolean {
        if (!available) return false
        userId = appUserId
        return true
    }

    override fun requestReview() { reviewRequests++ }

    /**
     * Unlike purchase, this overwrites any existing time and emits on updates.
     */
    fun grant(productId: String, at: Long = clock()) {
        owned[productId] = at
        save()
        changes.tryEmit(Unit)
    }

    fun revoke(productId: String) {
        owned.remove(productId)
        save()
        changes.tryEmit(Unit)
    }

    private fun save() {
        persist?.putString(
            OWNED_KEY,
            owned.entries.joinToString(",") { "${it.key}=${it.value}" },
        )
    }

    companion object {
        const val OWNED_KEY = "fakeStoreOwned"
        const val KEY = "fakeStore"

        // Reads the "id=millis,id=millis" form written by save(); malformed parts are skipped.
        private fun decode(text: String): Map<String, Long> =
            text.split(",")
                .mapNotNull {
                    it.split("=").takeIf { parts -> parts.size == 2 }
                        ?.let { parts -> parts[0] to (parts[1].toLongOrNull() ?: return@mapNotNull null) }
                }.toMap()

        /**
         * Unrecognised or null modes give null, and "pro" starts out owning PRO stamped with the
         * current time.
         */
        fun parse(mode: String?, persist: KeyValueStore? = null): FakeBillingStore? =
            when (mode?.trim()?.lowercase()) {
                "free" -> FakeBillingStore(persist = persist)
                "pro" -> FakeBillingStore(owned = mapOf(ProProducts.PRO to epochMillis()), persist = persist)
                "offline" -> FakeBillingStore(available = false, persist = persist)
                else -> null
            }
    }
}
