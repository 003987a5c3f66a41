package com.selrefen.pokercalc.billing

/** Outcome of a trial/purchase attempt. */
enum class PurchaseResult { PURCHASED, PENDING, CANCELLED, FAILED, UNAVAILABLE }
