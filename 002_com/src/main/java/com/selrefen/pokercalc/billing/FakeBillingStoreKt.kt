@file:JvmName("FakeBillingStoreKt")

package com.selrefen.pokercalc.billing

import kotlin.time.Clock

/**
 * Wall-clock time, so values can jump if the system clock changes.
 */
internal fun epochMillis(): Long = Clock.System.now().toEpochMilliseconds()
