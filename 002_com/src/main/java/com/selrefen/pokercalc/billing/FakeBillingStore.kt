package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.KeyValueStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-memory store for tests and store-less development.
 *
 * Ownership is optionally persisted to [persist], and read back from it
 * on creation.
 */
class FakeBillingStore(
    owned: Map<String, Long> = emptyMap(),
    private val price: String = "$14.99",
    available: Boolean = true,
    /** The next purchase's fate — flip it to script decline paths. */
    var nextResult: PurchaseResult = PurchaseResult.PURCHASED,
    private val clock: () -> Long = ::epochMillis,
    private val persist: KeyValueStore? = null,
) : BillingStore {
    /** False models an unreachable store. */
    var available: Boolean = available

    /**
     * Any stored value replaces the constructor's map, even one that decodes to no entries.
     */
    private val owned: MutableMap<String, Long> =
        (persist?.getString(OWNED_KEY)?.let(::decode) ?: owned).toMutableMap()

    // Emits once per ownership change made through grant or revoke.
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    override val updates: Flow<Unit> = changes

    /** Drives an ownership change from outside a purchase. */
    fun grant(productId: String, at: Long = clock()) {
        owned[productId] = at
        save()
        // tryEmit doesn't suspend; while one signal waits undelivered, further ones are dropped.
        changes.tryEmit(Unit)
    }

    fun revoke(productId: String) {
        owned.remove(productId)
        save()
        changes.tryEmit(Unit)
    }

    // Stored as comma-separated id=millis pairs.
    private fun save() {
        // Rewritten in full after every change; with a null persist, ownership lives in memory
        // only.
        persist?.putString(
            OWNED_KEY,
            owned.entries.joinToString(",") { (id, at) -> "$id=$at" },
        )
    }

    override suspend fun snapshot(): StoreSnapshot? {
        // Returns null even when ownership is recorded.
        if (!available) return null
        return StoreSnapshot(
            products = listOf(StoreProduct("com.selrefen.flopline.pro", price)),
            owned = owned.map { (id, at) -> OwnedProduct(id, at) },
        )
    }

    override suspend fun purchase(productId: String): PurchaseResult {
        if (!available) return PurchaseResult.UNAVAILABLE
        // Read, not reset: the scripted result repeats until nextResult is changed.
        val result = nextResult
        if (result == PurchaseResult.PURCHASED) {
            // A repeat purchase keeps the first timestamp; purchases don't emit on updates.
            owned.getOrPut(productId) { clock() }
            save()
        }
        return result
    }

    override suspend fun restore(): StoreSnapshot? = snapshot()

    /** Number of review requests so far. */
    var reviewRequests: Int = 0
        private set

    override fun requestReview() { reviewRequests++ }

    companion object {
        const val KEY = "fakeStore"
        private const val OWNED_KEY = "fakeStoreOwned"

        /**
         * Malformed entries are skipped: "a=1,b,c=x" decodes to {a=1}.
         */
        private fun decode(raw: String): Map<String, Long> =
            raw.split(',').mapNotNull { entry ->
                val (id, at) = entry.split('=').takeIf { it.size == 2 }
                    ?: return@mapNotNull null
                id to (at.toLongOrNull() ?: return@mapNotNull null)
            }.toMap()

        /**
         * Maps a mode name to a store, or null for no/unknown mode.
         */
        fun parse(mode: String?, persist: KeyValueStore? = null): FakeBillingStore? =
            when (mode?.trim()?.lowercase()) {
                "free" -> FakeBillingStore(persist = persist)
                "pro" -> FakeBillingStore(
                    owned = mapOf("com.selrefen.flopline.pro" to epochMillis()),
                    persist = persist,
                )
                "offline" -> FakeBillingStore(available = false, persist = persist)
                else -> null
            }
    }
}
