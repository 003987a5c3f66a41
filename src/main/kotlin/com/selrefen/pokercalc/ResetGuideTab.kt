package com.selrefen.pokercalc

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.selrefen.pokercalc.ui.equity.EquityUiState

/**
 * Keeps the tour on the Calculator tab: when the guide is at its first step, switches to tab 0.
 */
internal fun resetGuideTab(equityState: State<EquityUiState>, tab: MutableIntState) {
    // With no active guide (a null step), the tab is left alone, and later steps never force tab
    // 0.
    val guide = equityState.value.guideStep ?: return
    if (guide == 0) tab.intValue = TAB_EQUITY
}
