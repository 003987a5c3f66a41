package com.selrefen.pokercalc.telemetry

/**
 * Platform backend for [Telemetry]; each platform supplies its own implementation.
 */
interface TelemetrySink {
    /**
     * Applies the collection opt-in or opt-out state.
     */
    fun setCollectionEnabled(enabled: Boolean)

    /**
     * Logs an analytics event with flat param keys.
     */
    fun logEvent(name: String, params: Map<String, Any?>)

    /**
     * Reports a fatal (process-killing) exception.
     *
     * @param addresses stack frame addresses of the failure.
     */
    fun recordFatalException(name: String, reason: String, addresses: List<Long>)
}
