package com.selrefen.pokercalc.ui.pro

/** A one-line note from the last action. */
enum class ProMessage { UNLOCKED, PENDING, FAILED, UNAVAILABLE, RESTORED, NOTHING_TO_RESTORE }
