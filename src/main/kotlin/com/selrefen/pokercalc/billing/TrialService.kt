package com.selrefen.pokercalc.billing

/**
 * Port for trial activation: starts a trial, given [offlineStart] when starting
 * offline, and returns its window, or null when it didn't start.
 */
interface TrialService {
    /**
     * A non-null offlineStart means offline; services that can't start offline return null then.
     */
    suspend fun start(offlineStart: Long?): TrialRecord?

    /** Whether [start] can complete while offline. */
    val startsOffline: Boolean get() = true
}
