package com.selrefen.pokercalc.billing

/** Policy for the in-app review prompt. */
object ReviewPrompt {
    /** Prefs key counting saved spots in total. */
    const val SAVED_COUNT_KEY = "spotsSavedTotal"

    /** Prefs key marking that the prompt was already shown. */
    const val ASKED_KEY = "reviewAsked"

    /** Ask once this many spots have ever been saved. */
    const val AFTER_SAVED_SPOTS = 3

    /**
     * True only before the prompt was shown: savedTotal 3 gives true, 2 gives false, and any count
     * gives false once asked.
     */
    fun shouldAsk(savedTotal: Int, alreadyAsked: Boolean): Boolean =
        !alreadyAsked && savedTotal >= AFTER_SAVED_SPOTS
}
