package com.selrefen.pokercalc.billing

/**
 * Trial window derived from the owned TRIAL purchase record. The window starts
 * at the purchase's store timestamp.
 * [start] buys the trial item when none is owned and returns the window; [worker],
 * when present, is told the window's start and decides whether it is synced.
 */
class StoreTrialService(
    private val store: () -> BillingStore,
    private val worker: TrialService? = null,
) : TrialService {
    /** Store trials can't start offline. */
    override val startsOffline: Boolean get() = false

    override suspend fun start(offlineStart: Long?): TrialRecord? {
        val billing = store()
        // An owned, non-pending trial record wins over a new purchase attempt.
        val record = fromStore(billing.snapshot()) ?: run {
            // Returns null without buying when offline; an already owned trial still returns
            // above.
            if (offlineStart != null) return null // store trials can't start offline
            if (billing.purchase(ProProducts.TRIAL) != PurchaseResult.PURCHASED) return null
            // Re-reads the store, because the purchase result carries no record; a still-pending
            // purchase gives null.
            fromStore(billing.snapshot()) ?: return null
        }
        // No worker: the store record is the window. Otherwise the record is synced
        // only when the worker's report completed.
        val worker = worker ?: return record
        val reported = worker.start(record.startedAt)
        // Overrides the synced = true set by fromStore; only a non-null worker report keeps it.
        return record.copy(synced = reported != null)
    }

    companion object {
        /**
         * The trial window from the store's trial record, or null when no
         * non-pending trial item is owned.
         */
        fun fromStore(snapshot: StoreSnapshot?): TrialRecord? {
            val started = snapshot?.owned?.firstOrNull { it.id == ProProducts.TRIAL && !it.pending }
                ?.purchasedAtMillis ?: return null
            // Store time is in milliseconds: 1_700_000_000_123 becomes 1_700_000_000, ending
            // 604_800 seconds later.
            val startedSeconds = started / 1000
            return TrialRecord(startedSeconds, startedSeconds + TrialRecord.SECONDS, synced = true)
        }
    }
}
