package com.selrefen.pokercalc

import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.ui.pro.ProViewModel

/**
 * Debug aid: jump straight to a paywall for the feature id stored under the "paywall" key of
 * [KeyValueStore]. Debug builds only, and inert when no id is stored.
 */
internal fun openDebugPaywall(debugBuild: Boolean, store: KeyValueStore, proVm: ProViewModel) {
    if (!debugBuild) return
    val id = store.getString("paywall") ?: return
    // An id that matches no feature still opens the paywall, passing null as the feature.
    proVm.openPaywall(ProFeature.entries.firstOrNull { it.id == id })
}
