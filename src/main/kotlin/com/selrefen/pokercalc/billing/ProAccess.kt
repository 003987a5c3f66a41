package com.selrefen.pokercalc.billing

/**
 * Pure Pro-access logic, with no store SDK.
 */
object ProAccess {

    /** SharedPreferences key for the serialized [ProCache]. */
    const val CACHE_KEY = "pro"

    /** SharedPreferences key for a tester override's value. */
    const val OVERRIDE_KEY = "proOverride"

    /** Folds a fresh store [snapshot] into the cache. Null (store failure) keeps it as-is. */
    fun update(cache: ProCache, snapshot: StoreSnapshot?): ProCache {
        // A fresh snapshot replaces both flags, so a product no longer listed as owned relocks on
        // the next successful read.
        if (snapshot == null) return cache
        return cache.copy(
            owned = snapshot.owns(ProProducts.PRO),
            pending = snapshot.pending(ProProducts.PRO)
        )
    }

    /**
     * Owning wins over pending: a settled purchase never reports as pending, and pending alone
     * never opens the gate.
     */
    fun entitlement(cache: ProCache, trial: TrialRecord?, now: Long): Entitlement {
        // A trial running at [now] unlocks too, but keeps its end, so it never counts as owned.
        val onTrial = !cache.owned && trial != null && trial.active(now)
        return Entitlement(
            unlocked = cache.owned || onTrial,
            pending = cache.pending && !cache.owned,
            trialEndsAt = trial?.endsAt?.takeIf { onTrial },
            trialUsed = trial != null,
        )
    }

    /**
     * Applies a tester pin over the real entitlement; it forces
     * the two sides of the gate.
     */
    fun withOverride(real: Entitlement, override: ProOverride?): Entitlement = when (override) {
        null -> real
        ProOverride.PRO -> Entitlement(unlocked = true)
        ProOverride.FREE -> Entitlement()
    }
}
