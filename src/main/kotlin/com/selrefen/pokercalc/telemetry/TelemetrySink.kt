package com.selrefen.pokercalc.telemetry

/** Backend hiding the concrete analytics provider. */
interface TelemetrySink {
    /**
     * Params may be empty and values may be null.
     */
    fun logEvent(name: String, params: Map<String, Any?>)

    /** Toggles the active provider's collection switch (opt-out). */
    fun setCollectionEnabled(enabled: Boolean)

    /** Logs a fatal crash carrying the given backtrace [addresses]. */
    fun recordFatalException(name: String, reason: String, addresses: List<Long>)
}
