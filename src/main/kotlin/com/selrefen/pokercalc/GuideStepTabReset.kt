package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.selrefen.pokercalc.ui.equity.EquityUiState

// When the guide is at its first step, switch back to the calculator tab.
@Composable
internal fun GuideStepTabReset(
    equityState: State<EquityUiState>,
    tab: MutableIntState,
) {
    // Keyed on the guide step, so this runs again each time the step changes.
    LaunchedEffect(equityState.value.guideStep) {
        val step = equityState.value.guideStep
        // A null step means no guide is running, and the tab is then left as it is.
        if (step != null && step == 0) tab.intValue = TAB_EQUITY
    }
}
