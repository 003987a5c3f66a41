package com.selrefen.pokercalc.telemetry

/**
 * Thin facade over the analytics provider. Common code names events and parameters; the
 * [TelemetrySink] set by [install] does the logging. If nothing is installed, calls are silent no-ops.
 */
object Telemetry {
    /** Store key of the collection setting. A missing key or anything other than "0" means
     *  collection on; only an explicit "0" is off (see [isEnabledSetting]). */
    const val ENABLED_KEY = "telemetry"

    /**
     * Replaced only through install; while null, every event and opt-out call is dropped without
     * error.
     */
    var sink: TelemetrySink? = null
        private set

    /** Whether collection is on; starts true. */
    var collects: Boolean = true

    /**
     * Passing null silences later calls. Events logged before a sink is set are not kept.
     */
    fun install(sink: TelemetrySink?) {
        this.sink = sink
    }

    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        sink?.logEvent(name, params)
    }

    fun event(name: String, vararg params: Pair<String, Any?>) = event(name, params.toMap())

    fun screen(name: String) {
        // The screen name is passed for both fields.
        event("screen_view", "screen_name" to name, "screen_class" to name)
    }

    /** Applies the user's collection opt-out to the active provider. */
    fun setCollectionEnabled(enabled: Boolean) {
        // Only forwards to the sink; [collects] is left unchanged by this call.
        sink?.setCollectionEnabled(enabled)
    }

    /** Interprets the stored opt-out value: anything other than an explicit "0" means collection on. */
    fun isEnabledSetting(stored: String?): Boolean = stored != "0"
}
