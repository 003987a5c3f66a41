package com.selrefen.pokercalc.billing

/**
 * Pure logic for the rating prompt, with no store SDK.
 *
 * The rule: ask once, after the third saved spot.
 */
object ReviewPrompt {

    /** SharedPreferences key for the "already asked" flag. */
    const val ASKED_KEY = "reviewAsked"

    /** SharedPreferences key for the running total of spots ever saved. */
    const val SAVED_COUNT_KEY = "spotsSavedTotal"

    /**
     * Inclusive: the third save qualifies, and any later total keeps qualifying until the asked
     * flag is set.
     */
    const val AFTER_SAVED_SPOTS = 3

    /** Whether [savedTotal] saves warrant a prompt, given not yet asked. */
    fun shouldAsk(savedTotal: Int, alreadyAsked: Boolean): Boolean =
        !alreadyAsked && savedTotal >= AFTER_SAVED_SPOTS
}
