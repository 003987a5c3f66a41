@file:JvmName("KeyValueStoreKt")

package com.selrefen.pokercalc.data

/** Keys that belong to this device only. */
val DEVICE_KEYS: Set<String> = setOf(
    "pro",
    "proOverride",
    "proTrial",
    "proTrialReminded",
    "proTrialEndedLogged",
    "proDeviceId",
    "fakeStore",
    "fakeStoreOwned",
)
