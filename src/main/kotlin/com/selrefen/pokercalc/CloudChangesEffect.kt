package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selrefen.pokercalc.data.CloudSync
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/** Reloads the library whenever cloud sync reports a change. */
@Composable
internal fun CloudChangesEffect(equityVm: EquityViewModel) {
    LaunchedEffect(Unit) {
        // Collects while this stays composed; leaving composition cancels the collection.
        CloudSync.changes.collect { equityVm.reloadLibrary() }
    }
}
