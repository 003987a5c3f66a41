package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.StoreScene

/** Applies the given store scene, if any, to the equity screen. */
internal fun applyStoreScene(storeScene: StoreScene?, equityVm: EquityViewModel) {
    // A null scene leaves the equity screen untouched.
    if (storeScene != null) equityVm.applyStoreScene(storeScene)
}
