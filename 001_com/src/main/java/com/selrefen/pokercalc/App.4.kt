package com.selrefen.pokercalc

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.ui.bench.StudyBench
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.SideNav
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

// The app's top-level screen with its adaptive main layout:
// the side navigation, the single pane, the two-pane split and the tabbed view.
// Declared elsewhere in this file:
//
// @Composable private fun Pane(modifier: Modifier, maxWidth: Dp = ..., content: @Composable () -> Unit)
// private fun selectTab(equityVm: EquityViewModel, tab: MutableIntState, id: Int)
// @Composable private fun sideNavProContent(proVm: ProViewModel, proState: State<*>)
// @Composable private fun settingsPane(equityVm: EquityViewModel, onThemeMode: (ThemeMode) -> Unit, onTelemetryEnabled: (Boolean) -> Unit, vertical: PaddingValues, proVm: ProViewModel, connectDevice: () -> Unit, equityState: State<EquityUiState>, themeMode: MutableState<ThemeMode>, telemetryEnabled: MutableState<Boolean>, proState: State<*>)
// @Composable private fun settingsPaneCompact(equityVm: EquityViewModel, onThemeMode: (ThemeMode) -> Unit, onTelemetryEnabled: (Boolean) -> Unit, vertical: PaddingValues, proVm: ProViewModel, connectDevice: () -> Unit, equityState: State<EquityUiState>, themeMode: MutableState<ThemeMode>, telemetryEnabled: MutableState<Boolean>, proState: State<*>)
// @Composable private fun equityPane(equityVm: EquityViewModel, vertical: PaddingValues, equityState: State<EquityUiState>)
// @Composable private fun potOddsPane(potOddsVm: PotOddsViewModel, playerOneEquity: Double?, vertical: PaddingValues, potOddsState: State<PotOddsUiState>)
// @Composable private fun tabbedPane(equityVm: EquityViewModel, vertical: PaddingValues, potOddsVm: PotOddsViewModel, playerOneEquity: Double?, tab: MutableIntState, equityState: State<EquityUiState>, potOddsState: State<PotOddsUiState>)

private val SINGLE_PANE_MAX_WIDTH = FloplineTokens.Space.panePhoneMax
private val EQUITY_PANE_MAX_WIDTH = FloplineTokens.Space.paneEquityMax
private val POT_ODDS_PANE_WIDTH = FloplineTokens.Space.paneSide

@Composable
fun App(
    onThemeMode: (ThemeMode) -> Unit = {},
    onTelemetryEnabled: (Boolean) -> Unit = {},
    startupDeepLink: EntitlementDeepLink? = null,
) {
    val equityViewModel = remember { EquityViewModel.create() }
    val potOddsViewModel = remember { PotOddsViewModel.create() }
    // Read only on first composition: the remember has no key, so a later startupDeepLink does not
    // rebuild the ProViewModel.
    val proViewModel = remember { startupDeepLink?.let(::ProViewModel) ?: ProViewModel() }
    val equityState = equityViewModel.state.collectAsState()
    val potOddsState = potOddsViewModel.state.collectAsState()
    val proState = proViewModel.state.collectAsState()
    // Plain UI navigation state (the active section of the content bench).
    val tab = remember { mutableIntStateOf(0) }

    // Starts at SYSTEM; settings panes update it and report changes through onThemeMode.
    val themeMode = remember { mutableStateOf(ThemeMode.SYSTEM) }
    PokerCalcTheme(themeMode = themeMode.value) {
        // WindowSizeClass drives the adaptive layout (tab bar vs side nav), derived from the window width.
        val windowWidthPx = LocalWindowInfo.current.containerSize.width
        val sizeClass = WindowSizeClass.forWidth(with(LocalDensity.current) { windowWidthPx.toDp() })
        // Starts false on each new composition of the theme block; settings panes read and change
        // it.
        val telemetryEnabled = remember { mutableStateOf(false) }
        val large = sizeClass.isLarge
        val sidebar = sizeClass.isExpanded
        val twoPane = sizeClass.twoPane
        val wide = sizeClass.isWide
        // Wide single-pane windows use the equity pane's larger cap instead of the phone cap.
        val singlePaneMaxWidth = if (wide) EQUITY_PANE_MAX_WIDTH else SINGLE_PANE_MAX_WIDTH
        val connectDevice: () -> Unit = equityViewModel::connectDevice
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                if (sizeClass != WindowSizeClass.Expanded && equityState.value.spotsOpen) {
                    FilterSlab(equityViewModel)
                }
            },
        ) { padding ->
            val direction = LocalLayoutDirection.current
            // Horizontal insets pad the frame; vertical insets are passed on to the panes.
            val frame = Modifier.fillMaxSize().padding(
                start = padding.calculateStartPadding(direction),
                end = padding.calculateEndPadding(direction),
            )
            // Only top and bottom insets are kept here, since frame already applies start and end.
            val vertical = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())
            // Null when there is no result or it has no players; the pot odds panes receive it as
            // is.
            val playerOneEquity = equityState.value.result?.players?.firstOrNull()?.equity
            if (large) {
                Row(Modifier.fillMaxSize()) {
                    SideNav(
                        navItems,
                        if (tab.intValue == 2) 2 else if (equityState.value.spotsOpen) 3 else 0,
                        remember(tab, equityViewModel) { { id: Int -> selectTab(equityViewModel, tab, id) } },
                        sidebar,
                        stringResource(Res.string.app_name),
                    ) { sideNavProContent(proViewModel, proState) }
                    // In the large layout only tab 2 swaps the bench for settings; other tab
                    // values all show the StudyBench.
                    if (tab.intValue == 2) {
                        Pane(Modifier.weight(1f), SINGLE_PANE_MAX_WIDTH) {
                            settingsPane(equityViewModel, onThemeMode, onTelemetryEnabled, vertical, proViewModel, connectDevice, equityState, themeMode, telemetryEnabled, proState)
                        }
                    } else {
                        StudyBench(equityState.value, equityViewModel, potOddsState.value, potOddsViewModel, vertical, wide, Modifier.weight(1f))
                    }
                }
            } else if (tab.intValue == 2) {
                Pane(frame, SINGLE_PANE_MAX_WIDTH) {
                    settingsPaneCompact(equityViewModel, onThemeMode, onTelemetryEnabled, vertical, proViewModel, connectDevice, equityState, themeMode, telemetryEnabled, proState)
                }
            } else if (twoPane) {
                // Both panes are shown at once here, so the tab value only matters once it is 2.
                Row(frame) {
                    Pane(Modifier.weight(1f), EQUITY_PANE_MAX_WIDTH) {
                        equityPane(equityViewModel, vertical, equityState)
                    }
                    InkRule(vertical = true)
                    // Pot odds keeps a fixed width; the equity pane takes the remaining weight,
                    // capped at EQUITY_PANE_MAX_WIDTH.
                    Pane(Modifier.width(POT_ODDS_PANE_WIDTH)) {
                        potOddsPane(potOddsViewModel, playerOneEquity, vertical, potOddsState)
                    }
                }
            } else {
                // One pane at a time; tabbedPane reads and changes tab to pick which one.
                Pane(frame, singlePaneMaxWidth) {
                    tabbedPane(equityViewModel, vertical, potOddsViewModel, playerOneEquity, tab, equityState, potOddsState)
                }
            }
        }
    }
}
