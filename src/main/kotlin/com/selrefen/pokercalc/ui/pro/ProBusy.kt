package com.selrefen.pokercalc.ui.pro

/** What the store is waiting on — so the page can say *which* button is spinning. */

enum class ProBusy {
    /**
     * Each value matches one Pro page button: buy, restore or trial.
     */
    PURCHASE, RESTORE, TRIAL
}
