package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.ui.pro.ProViewModel

/**
 * Debug builds only: if the store holds a "paywall" value, opens the paywall with the
 * feature of that id highlighted (or none if no feature matches).
 */
@Composable
internal fun PaywallDeepLinkEffect(debugBuild: Boolean, store: KeyValueStore, proVm: ProViewModel) {
    // Unit key: runs once on entering composition, not on recomposition.
    LaunchedEffect(Unit) {
        // Release builds never read the store, so this never opens the paywall there.
        val paywall = if (debugBuild) store.getString("paywall") else null
        paywall?.let { id ->
            proVm.openPaywall(ProFeature.entries.find { it.id == id })
        }
    }
}
