package com.selrefen.pokercalc.billing

/**
 * Shared handle for the optional server trial ([TrialService]), wired up once at startup.
 * Null until something calls [install].
 */
object Trials {
    var service: TrialService? = null
        /**
         * Only [install] can change it, and passing null clears a service that was set earlier.
         */
        private set
    fun install(service: TrialService?) { this.service = service }
}
