package com.selrefen.pokercalc.ui.pro

/** What the paywall is waiting on. */
enum class ProBusy { PURCHASE, RESTORE }
