/*
 * Composable pieces of the app's tabbed shell. A shared MutableIntState holds the selected tab:
 * onTabSelected writes it and opens or closes the spots list on the equity view model, and
 * MainTabContent reads it to choose between the equity and pot-odds screens. The settings helpers
 * fill SettingsScreen from equity state, theme and telemetry state, and the pro view model.
 * ProStatusPanel shows pro status only when not everything is free.
 */
package com.selrefen.pokercalc

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selrefen.pokercalc.ui.equity.EquityScreen
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.potodds.PotOddsScreen
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.settings.SettingsScreen
import com.selrefen.pokercalc.ui.theme.ThemeMode

// Id 3 opens the spots list over the equity tab; equity tab (0) closes it.
internal fun onTabSelected(tab: MutableIntState, id: Int, equityVm: EquityViewModel) {
    // Id 3 is never stored as the index, so the equity content at index 0 stays visible under the
    // opened spots list.
    if (id == 3) {
        setTabIndex(tab, 0)
        equityVm.openSpots()
    } else {
        // Any other id is stored as it is. Only id 0 closes the spots list, so switching to id 1
        // leaves the spots state as it was.
        setTabIndex(tab, id)
        if (id == 0) equityVm.closeSpots()
    }
}

@Composable
private fun ProStatusPanel(proState: State<ProUiState>, proVm: ProViewModel) {
    // When everythingFree is true the panel draws nothing. Tapping the status opens the paywall
    // with a null argument.
    if (!proStateOf(proState).everythingFree) {
        ProStatus(proStateOf(proState)) { proVm.openPaywall(null) }
    }
}

@Composable
private fun SettingsTab(
    vertical: PaddingValues,
    equityState: State<EquityUiState>,
    equityVm: EquityViewModel,
    themeMode: MutableState<ThemeMode>,
    onThemeMode: (ThemeMode) -> Unit,
    telemetryEnabled: MutableState<Boolean>,
    onTelemetryEnabled: (Boolean) -> Unit,
    proState: State<ProUiState>,
    proVm: ProViewModel,
    connectDevice: () -> Unit,
) {
    // Reads equity, theme, telemetry and pro state through accessor functions, and passes the
    // change callbacks straight through.
    SettingsScreen(
        state = equityStateOf(equityState),
        vm = equityVm,
        themeMode = themeModeOf(themeMode),
        onThemeModeChange = onThemeMode,
        telemetryEnabled = isTelemetryEnabled(telemetryEnabled),
        onTelemetryEnabledChange = onTelemetryEnabled,
        paddingValues = vertical,
        pro = proStateOf(proState),
        onOpenPaywall = { proVm.openPaywall(null) },
        onRestore = {
            proVm.openPaywall(null)
            proVm.restore()
        },
        onConnectDevice = connectDevice,
    )
}

@Composable
private fun SecondaryTabContent(
    vertical: PaddingValues,
    equityState: State<EquityUiState>,
    equityVm: EquityViewModel,
    themeMode: MutableState<ThemeMode>,
    onThemeMode: (ThemeMode) -> Unit,
    telemetryEnabled: MutableState<Boolean>,
    onTelemetryEnabled: (Boolean) -> Unit,
    proState: State<ProUiState>,
    proVm: ProViewModel,
    connectDevice: () -> Unit,
) {
    // Builds SettingsScreen with the same arguments as SettingsTab.
    SettingsScreen(
        state = equityStateOf(equityState),
        vm = equityVm,
        themeMode = themeModeOf(themeMode),
        onThemeModeChange = onThemeMode,
        telemetryEnabled = isTelemetryEnabled(telemetryEnabled),
        onTelemetryEnabledChange = onTelemetryEnabled,
        paddingValues = vertical,
        pro = proStateOf(proState),
        onOpenPaywall = { proVm.openPaywall(null) },
        onRestore = {
            proVm.openPaywall(null)
            proVm.restore()
        },
        onConnectDevice = connectDevice,
    )
}

@Composable
private fun EquityTab(equityState: State<EquityUiState>, equityVm: EquityViewModel, vertical: PaddingValues) {
    EquityScreen(equityStateOf(equityState), equityVm, vertical)
}

@Composable
private fun PotOddsTab(
    potOddsState: State<PotOddsUiState>,
    potOddsVm: PotOddsViewModel,
    playerOneEquity: Double?,
    vertical: PaddingValues,
) {
    // playerOneEquity may be null and is passed through unchanged.
    PotOddsScreen(potOddsStateOf(potOddsState), potOddsVm, playerOneEquity, vertical)
}

@Composable
private fun MainTabContent(
    tab: MutableIntState,
    vertical: PaddingValues,
    equityState: State<EquityUiState>,
    equityVm: EquityViewModel,
    potOddsState: State<PotOddsUiState>,
    potOddsVm: PotOddsViewModel,
    playerOneEquity: Double?,
) {
    // Only index 0 shows the equity screen. Every other index, including 1 and 2, shows the
    // pot-odds screen.
    if (tabIndexOf(tab) == 0) {
        EquityScreen(equityStateOf(equityState), equityVm, vertical)
    } else {
        PotOddsScreen(potOddsStateOf(potOddsState), potOddsVm, playerOneEquity, vertical)
    }
}
