package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.StoreScene

/** Applies a requested store scene into the equity view-model. */
@Composable
internal fun RestoreStoreSceneEffect(storeScene: StoreScene?, equityVm: EquityViewModel) {
    // Runs when the requested scene changes; a null scene applies nothing.
    LaunchedEffect(storeScene) {
        storeScene?.let { equityVm.applyStoreScene(it) }
    }
}
