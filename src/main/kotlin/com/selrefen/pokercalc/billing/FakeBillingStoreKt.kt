/*
 * Reads the current wall-clock time as milliseconds since the Unix epoch.
 */
@file:JvmName("FakeBillingStoreKt")

package com.selrefen.pokercalc.billing

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
internal fun epochMillis(): Long = Clock.System.now().toEpochMilliseconds()
