package com.selrefen.pokercalc.telemetry

/**
 * Analytics and crash-reporting facade. Calls are forwarded to the installed [TelemetrySink];
 * without one they are no-ops.
 */
object Telemetry {
    /** The settings key gating collection. */
    const val ENABLED_KEY: String = "telemetry"

    /**
     * Only install changes this. install(null) detaches the sink and turns every call back into a
     * no-op.
     */
    var sink: TelemetrySink? = null
        private set

    /** Collection state; defaults ON. */
    var collects: Boolean = true

    /** Wired by the platform at launch. */
    fun install(sink: TelemetrySink?) {
        this.sink = sink
    }

    /**
     * Logs an analytics event with flat params.
     * No-op when no sink is [install]ed.
     */
    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        // Events sent before a sink is installed are dropped, not queued.
        sink?.logEvent(name, params)
    }

    /** vararg sugar over [event] so call sites stay clean: `Telemetry.event("deal_saved", "size" to n)`. */
    fun event(name: String, vararg params: Pair<String, Any?>) = event(name, params.toMap())

    /** Logs a `screen_view` event, using [name] as both screen name and screen class. */
    fun screen(name: String) = event(
        "screen_view",
        "screen_name" to name,
        "screen_class" to name,
    )

    /** Applies the collection opt-in or opt-out to the sink. No-op until a sink is installed. */
    fun setCollectionEnabled(enabled: Boolean) {
        // The state is not stored here. A call made before install is lost, and collects is never
        // forwarded to the sink by this object.
        sink?.setCollectionEnabled(enabled)
    }

    /**
     * Whether the stored collection setting means ON: an absent value (null) or any value
     * other than "0" is ON; only an explicit "0" disables.
     */
    fun isEnabledSetting(stored: String?): Boolean = stored != "0"
}
