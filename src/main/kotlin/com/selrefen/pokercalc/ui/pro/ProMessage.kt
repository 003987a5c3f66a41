package com.selrefen.pokercalc.ui.pro

/** What happened after a store action, for the page to tell the user. */

enum class ProMessage {
    /**
     * The outcomes of buy, restore and trial all share this one list.
     */
    UNLOCKED,
    PENDING,
    FAILED,
    UNAVAILABLE,
    RESTORED,
    NOTHING_TO_RESTORE,
    TRIAL_STARTED,
    TRIAL_ENDED,
}
