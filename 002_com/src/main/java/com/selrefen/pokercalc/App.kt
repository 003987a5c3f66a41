package com.selrefen.pokercalc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrefen.pokercalc.billing.Billing
import com.selrefen.pokercalc.billing.FakeBillingStore
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.data.rememberKeyValueStore
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.resources.settings_pro_unlock
import com.selrefen.pokercalc.resources.settings_pro_unlock_no_price
import com.selrefen.pokercalc.resources.settings_pro_unlocked
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.tab_calculator
import com.selrefen.pokercalc.resources.tab_equity
import com.selrefen.pokercalc.resources.tab_pot_odds
import com.selrefen.pokercalc.resources.tab_settings
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.LocalWindowWidth
import com.selrefen.pokercalc.ui.components.NavItem
import com.selrefen.pokercalc.ui.components.BottomTabs
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.SideNav
import com.selrefen.pokercalc.ui.components.SystemBarsTheme
import com.selrefen.pokercalc.ui.components.ToastHost
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.rememberIsDebugBuild
import com.selrefen.pokercalc.ui.equity.EquityPart
import com.selrefen.pokercalc.ui.equity.EquityScreen
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.IntroDialog
import com.selrefen.pokercalc.ui.equity.StoreScene
import com.selrefen.pokercalc.ui.equity.StoreTab
import com.selrefen.pokercalc.ui.potodds.PotOddsScreen
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.ProBadge
import com.selrefen.pokercalc.ui.pro.ProHost
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.settings.SettingsScreen
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.ThemeMode
import com.selrefen.pokercalc.ui.theme.isDark
import org.jetbrains.compose.resources.stringResource

// Window-width thresholds and pane widths, all taken from the shared spacing tokens in
// `FloplineTokens.Space`. At or above CENTERED_MIN_WIDTH the single pane is capped at
// SINGLE_PANE_MAX_WIDTH; below it the pane fills the window.
private val TWO_PANE_MIN_WIDTH = FloplineTokens.Space.windowExpanded
private val LARGE_MIN_WIDTH = FloplineTokens.Space.windowLarge
private val SIDEBAR_MIN_WIDTH = FloplineTokens.Space.windowSidebar
private val CENTERED_MIN_WIDTH = FloplineTokens.Space.windowMedium
private val SINGLE_PANE_MAX_WIDTH = FloplineTokens.Space.panePhoneMax
private val EQUITY_PANE_MAX_WIDTH = FloplineTokens.Space.paneEquityMax
private val POT_ODDS_PANE_WIDTH = FloplineTokens.Space.paneSide

/// Fixed width of the Tools pane shown in the large layout, to the right of the fluid
/// equity-entry column.
private val TOOLS_PANE_WIDTH = FloplineTokens.Space.paneTools

// Bottom-bar tab indices. NAV_SPOTS is a navigation id only, not a tab.
private const val TAB_EQUITY = 0
private const val TAB_POT_ODDS = 1
private const val TAB_SETTINGS = 2
/**
 * PAYWALL_KEY is a store key, not a tab index. Only whether it is present is checked, never its
 * value.
 */
private const val PAYWALL_KEY = "paywall"
/**
 * NAV_SPOTS is never stored in `tab`: the side navigation turns it into TAB_EQUITY plus
 * openSpots(), and only the large layout lists it. So `tab` only holds 0, 1 or 2.
 */
private const val NAV_SPOTS = 3

/**
 * Root of the app: theme, billing, view models and the width-adaptive layout.
 */
@Composable
fun App() {
    val store = rememberKeyValueStore()
    // Read from the store once, at first composition; setThemeMode below writes back to the same
    // key.
    var themeMode by remember { mutableStateOf(ThemeMode.parse(store.getString("themeMode"))) }
    val isDarkTheme = isDark(themeMode)
    PokerTheme(isDarkTheme) {
        // Keep the system bars matched to the active theme.
        SystemBarsTheme(isDarkTheme, followsSystem = themeMode == ThemeMode.SYSTEM)
        val setThemeMode: (ThemeMode) -> Unit = { mode ->
            themeMode = mode
            store.putString("themeMode", mode.name)
            Telemetry.event("theme", "mode" to mode.name.lowercase())
        }
        var loggingEnabled by remember {
            mutableStateOf(Telemetry.isEnabledSetting(store.getString("telemetry")))
        }
        // Stored as "1" or "0" and read back through Telemetry.isEnabledSetting.
        val setLoggingEnabled: (Boolean) -> Unit = { enabled ->
            loggingEnabled = enabled
            store.putString("telemetry", if (enabled) "1" else "0")
            Telemetry.setCollectionEnabled(enabled)
        }
        // Apply the stored telemetry choice on start.
        LaunchedEffect(Unit) { Telemetry.setCollectionEnabled(loggingEnabled) }
        val isDevelopment = rememberIsDebugBuild()
        // Store-scene frames are read only in debug builds.
        val storeScene = remember { if (isDevelopment) StoreScene.parse(store.getString("storeScene")) else null }
        // Kept with remember and no key, so the debug "fakeStore" choice is read once per
        // composition. A null parse result falls back to the real store.
        val billing = remember {
            // A fake billing store is read only in debug builds; otherwise the real store is used.
            if (isDevelopment) FakeBillingStore.parse(store.getString("fakeStore"), store)
                ?: Billing.store
            else Billing.store
        }
        // The factory runs only when no ProViewModel exists yet, so the billing chosen above is
        // fixed for the view model's lifetime.
        val proVm: ProViewModel = viewModel { ProViewModel(billing, store) }
        val pro by proVm.state.collectAsStateWithLifecycle()
        // In debug builds a launch flag can open the paywall at start-up.
        LaunchedEffect(Unit) {
            if (isDevelopment && store.getString(PAYWALL_KEY) != null) proVm.openPaywall(null)
        }
        // Re-verify on every return to the app — a subscription can lapse or renew while we were away.
        LifecycleResumeEffect(proVm) {
            // Runs on every resume, including the first one after start.
            proVm.refresh()
            // LifecycleResumeEffect requires this block. Nothing is held between resume and pause,
            // so it is empty.
            onPauseOrDispose { }
        }
        val equityVm: EquityViewModel = viewModel {
            // A bound reference, so the view model asks billing each time it needs the value
            // instead of keeping one read at creation.
            EquityViewModel(store, everythingFree = billing::everythingFree)
        }
        val potOddsVm: PotOddsViewModel = viewModel { PotOddsViewModel(store) }
        val equityState by equityVm.state.collectAsStateWithLifecycle()
        val potOddsState by potOddsVm.state.collectAsStateWithLifecycle()
        // Pro gates: store-scene frames always allow both features; otherwise the entitlement decides.
        val nextCardAllowed = storeScene != null || pro.allows(ProFeature.NEXT_CARD)
        val graphAllowed = storeScene != null || pro.allows(ProFeature.EQUITY_GRAPH)
        // Reruns only when either gate flips. It also runs once at start, so the view model always
        // receives the current access.
        LaunchedEffect(nextCardAllowed, graphAllowed) {
            equityVm.setProAccess(nextCard = nextCardAllowed, equityGraph = graphAllowed)
        }
        LaunchedEffect(storeScene) { if (storeScene != null) equityVm.applyStoreScene(storeScene) }
        // Saved across recreation; a store scene only chooses the starting tab.
        var tab by rememberSaveable { mutableIntStateOf(storeScene?.tab?.let(::tabOf) ?: TAB_EQUITY) }
        // When the guide starts, bring it onto the Equity tab.
        val guideStep = equityState.guideStep
        // Keyed on the comparison rather than the step, so the effect restarts only when guideStep
        // moves to or away from 0, not on every step.
        LaunchedEffect(guideStep == 0) {
            if (equityState.guideStep == 0 && tab != TAB_EQUITY) tab = TAB_EQUITY
        }
        // Drive the same view-model actions as the on-screen UI when an app command arrives.
        val appCommands by AppCommands.pending.collectAsStateWithLifecycle()
        // Resolved here because stringResource is composable and cannot be called inside the
        // LaunchedEffect below.
        val guideYou = stringResource(Res.string.guide_you)
        LaunchedEffect(appCommands) {
            // A null pending command does nothing. Commands other than the three SHOW_* ones go to
            // the view model with the state of the composition that launched this effect.
            val command = appCommands ?: return@LaunchedEffect
            when (command) {
                AppCommand.SHOW_CALCULATOR -> { tab = TAB_EQUITY; equityVm.closeSpots() }
                AppCommand.SHOW_SPOTS -> { tab = TAB_EQUITY; equityVm.openSpots() }
                AppCommand.SHOW_SETTINGS -> tab = TAB_SETTINGS
                else -> equityVm.runCommand(command, equityState, guideYou)
            }
        }
        // Report the active screen when it changes.
        val activeScreen = screenName(tab, equityState)
        // Keyed on the name, so a screen is reported only when it changes.
        LaunchedEffect(activeScreen) { Telemetry.screen(activeScreen) }

        // The tester menu shows in debug builds or when enabled at runtime.
        val testerActive by TesterMenu.enabled.collectAsStateWithLifecycle()
        val showTesterMenu = isDevelopment || testerActive
        ProHost(
            viewModel = proVm,
            // Store-scene frames render without the Pro host's dialogs.
            disabled = storeScene != null,
            showTesterMenu = showTesterMenu,
        ) {
        // Outside taps dismiss the keyboard; window-level shortcuts are handled here so they act even
        // when no field has focus.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .dismissKeyboardOnOutsideTouch()
                .onKeyEvent { shortcut(it, equityState, equityVm) },
        ) {
            // `large` is tested before `twoPane` further down, so when both hold the large layout
            // wins. `sidebar` only extends the side navigation inside the large layout.
            val twoPane = maxWidth >= TWO_PANE_MIN_WIDTH
            val large = maxWidth >= LARGE_MIN_WIDTH
            val sidebar = maxWidth >= SIDEBAR_MIN_WIDTH

            // Report the effective horizontal layout when it changes.
            LaunchedEffect(twoPane) { Telemetry.event("layout", "two_pane" to twoPane.toString()) }

            // twoPane and large are reported separately, so one resize can send two events.
            LaunchedEffect(large) { Telemetry.event("layout", "large" to large.toString()) }

            // Drop the board cards in the large layout when Next Card is not allowed.
            LaunchedEffect(large, nextCardAllowed) {
                // Fires on entering the large layout without access, and on losing access while
                // already large.
                if (large && !nextCardAllowed) equityVm.closeNextCard()
            }

            // Drop the per-player equity graph in the large layout when Equity Graph is not allowed.
            LaunchedEffect(large, graphAllowed) {
                if (large && !graphAllowed) equityVm.closeEquityGraph()
            }

            val navItems = navItems(twoPane = twoPane, large = large)

            // Provides the full window width from BoxWithConstraints, not the width of any pane.
            CompositionLocalProvider(LocalWindowWidth provides maxWidth) {
                // The single pane is capped only once the window is at least CENTERED_MIN_WIDTH wide;
                // below that it fills the window.
                val centerSinglePane = maxWidth >= CENTERED_MIN_WIDTH
                // Dp.Infinity means the pane is not capped at all.
                val singlePaneMaxWidth = if (centerSinglePane) SINGLE_PANE_MAX_WIDTH else Dp.Infinity
                Scaffold(
                    modifier = Modifier.exposeTestTags(),
                    containerColor = MaterialTheme.colorScheme.background,
                    // The bottom tab bar is only for layouts below the large one. It is hidden while an
                    // overlay sheet covers the content, unless Settings is showing.
                    bottomBar = {
                        val anyDialogOpen = equityState.rangeEditor != null
                            || equityState.boardAnalysis != null
                            || equityState.hitsFor != null
                            || equityState.spotsOpen
                        if (!large && (!anyDialogOpen || tab == TAB_SETTINGS)) {
                            // In two-pane mode navItems has no Pot odds entry, because that screen
                            // sits beside Equity. A saved TAB_POT_ODDS, for example after widening
                            // a narrow window while on Pot odds, therefore highlights Equity.
                            BottomTabs(navItems, selectedTab = if (twoPane && tab == TAB_POT_ODDS) TAB_EQUITY else tab, onSelect = { tab = it })
                        }
                    },
                ) { contentPadding ->
                    val direction = LocalLayoutDirection.current
                    // Only horizontal insets are applied to the container. The vertical ones reach
                    // the screens as verticalPadding instead.
                    val padded = Modifier
                        .fillMaxSize()
                        .padding(
                            start = contentPadding.calculateStartPadding(direction),
                            end = contentPadding.calculateEndPadding(direction),
                        )
                    val verticalPadding = PaddingValues(
                        top = contentPadding.calculateTopPadding(),
                        bottom = contentPadding.calculateBottomPadding(),
                    )

            // Player 1's equity for the pot-odds screen; null when there is no result.
            val playerOneEquity = equityState.result?.players?.firstOrNull()?.equity

            if (large) {
                // Large layout: side navigation plus panes, no bottom bar.
                Row(Modifier.fillMaxSize()) {
                    // Settings outranks Spots, and Spots is shown as selected while the Equity tab
                    // has spots open.
                    val selectedRail = if (tab == TAB_SETTINGS) TAB_SETTINGS
                        else if (equityState.spotsOpen) NAV_SPOTS else TAB_EQUITY
                    // Selecting Settings leaves spotsOpen as it is; selecting Equity closes spots.
                    SideNav(
                        items = navItems,
                        selectedId = selectedRail,
                        onSelect = { id ->
                            if (id == NAV_SPOTS) { tab = TAB_EQUITY; equityVm.openSpots() }
                            else { tab = id; if (id == TAB_EQUITY) equityVm.closeSpots() }
                        },
                        extended = sidebar,
                        appName = stringResource(Res.string.app_name),
                    ) {
                        // The status row is hidden when everything is free.
                        if (!pro.everythingFree) ProStatus(pro) { proVm.openPaywall(null) }
                    }
                    if (tab == TAB_SETTINGS) {
                        // Settings is a single fluid pane, with no Tools column.
                        Pane(Modifier.weight(1f), SINGLE_PANE_MAX_WIDTH) {
                            SettingsScreen(
                                equity = equityState,
                                vm = equityVm,
                                themeMode = themeMode, onThemeModeChange = setThemeMode,
                                telemetryEnabled = loggingEnabled, onTelemetryEnabledChange = setLoggingEnabled,
                                contentPadding = verticalPadding,
                                pro = pro,
                                onShowPaywall = { proVm.openPaywall(null) },
                                // Opens the paywall and restores earlier purchases.
                                onRestorePurchases = { proVm.openPaywall(null); proVm.restore() },
                            )
                        }
                    } else {
                        // Fluid equity-entry column (grows to fill) + a FIXED Tools pane; the pot-odds
                        // pane joins them unless the range editor widens the Tools pane.
                        Pane(Modifier.weight(1f), EQUITY_PANE_MAX_WIDTH) {
                            EquityScreen(
                                equityState,
                                equityVm,
                                verticalPadding,
                                EquityPart.INPUTS,
                            )
                        }
                        InkRule(vertical = true)
                        val rangeEditorOpen = equityState.rangeEditor != null
                        // With the range editor open, the Tools pane takes the pot-odds width as
                        // well and the pot-odds pane is dropped. The fixed columns keep the same
                        // total width, so the equity column does not resize.
                        Pane(
                            if (rangeEditorOpen) Modifier.width(TOOLS_PANE_WIDTH + POT_ODDS_PANE_WIDTH)
                            else Modifier.width(TOOLS_PANE_WIDTH),
                        ) {
                            EquityScreen(equityState, equityVm, verticalPadding, EquityPart.TOOLS)
                        }
                        if (!rangeEditorOpen) {
                            InkRule(vertical = true)
                            Pane(Modifier.width(POT_ODDS_PANE_WIDTH)) {
                                PotOddsScreen(potOddsState, potOddsVm, playerOneEquity, verticalPadding)
                            }
                        }
                    }
                }
            } else {
                // Below the large layout, Settings takes precedence over the two-pane split.
                if (tab == TAB_SETTINGS) {
                    // Settings as a single capped pane.
                    Pane(padded, SINGLE_PANE_MAX_WIDTH) {
                        SettingsScreen(
                            equity = equityState,
                            vm = equityVm,
                            themeMode = themeMode, onThemeModeChange = setThemeMode,
                            telemetryEnabled = loggingEnabled, onTelemetryEnabledChange = setLoggingEnabled,
                            contentPadding = verticalPadding,
                            pro = pro,
                            onShowPaywall = { proVm.openPaywall(null) },
                            onRestorePurchases = { proVm.openPaywall(null); proVm.restore() },
                        )
                    }
                } else if (twoPane) {
                    Row(padded) {
                        Pane(Modifier.weight(1f), EQUITY_PANE_MAX_WIDTH) {
                            EquityScreen(equityState, equityVm, verticalPadding)
                        }
                        InkRule(vertical = true)
                        Pane(Modifier.width(POT_ODDS_PANE_WIDTH)) {
                            PotOddsScreen(potOddsState, potOddsVm, playerOneEquity, verticalPadding)
                        }
                    }
                } else {
                    Pane(padded, singlePaneMaxWidth) {
                        // `tab` is 0 or 1 here, so the else branch is the Pot odds tab.
                        when (tab) {
                            TAB_EQUITY -> EquityScreen(equityState, equityVm, verticalPadding)
                            else -> PotOddsScreen(potOddsState, potOddsVm, playerOneEquity, verticalPadding)
                        }
                    }
                }
            }
                }

                // The intro dialog sits over the whole layout.
                if (equityState.introOpen) IntroDialog(equityVm)

                // Bottom toast, centred at the bottom edge and raised above the bottom bar below the large layout.
                ToastHost(
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                        .padding(bottom = if (large) FloplineTokens.Space.lg else 88.dp),
                )
            } // CompositionLocalProvider ⟨LocalWindowWidth⟩
        } // BoxWithConstraints
        } // ProHost
    }
}

/// A layout pane: fills the height and caps its content at [maxWidth], pinned to the top centre.
@Composable
private fun Pane(modifier: Modifier, maxWidth: Dp = Dp.Infinity, content: @Composable () -> Unit) {
    // The caller's modifier sets the width (weight or fixed); this outer box only adds the full
    // height and centring.
    Box(modifier = modifier.fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
        // widthIn must come before fillMaxSize: it caps the incoming constraints first, so the
        // fill stops at maxWidth. In the reverse order the fill would take the whole width and the
        // cap would have nothing left to limit.
        Box(
            modifier = Modifier.widthIn(max = maxWidth).fillMaxSize(),
        ) { content() }
    }
}

/// Maps a [StoreTab] to its bottom-bar index; kept as an exhaustive `when` so a new tab fails to compile.
private fun tabOf(tab: StoreTab): Int = when (tab) {
    // No else branch, so adding a StoreTab value breaks compilation here until it is mapped.
    StoreTab.EQUITY -> TAB_EQUITY
    StoreTab.POT_ODDS -> TAB_POT_ODDS
    StoreTab.SETTINGS -> TAB_SETTINGS
}

/// The analytics name of the screen currently showing. Open sheets take precedence over the
/// Equity and Pot odds tabs; Settings takes precedence over everything.
private fun screenName(tab: Int, equity: EquityUiState): String = when {
    // Checked in order, so the first match wins. With several sheets open, the range editor is
    // reported first.
    tab == TAB_SETTINGS -> "settings"
    equity.rangeEditor != null -> "range_editor"
    equity.boardAnalysis != null -> "board_analysis"
    equity.hitsFor != null -> "what_hits"
    equity.spotsOpen -> "spots"
    tab == TAB_POT_ODDS -> "pot_odds"
    else -> "equity"
}

/// The navigation destinations: Equity (plus Pot odds when single-pane), Spots in the large
/// layout, and Settings.
@Composable
private fun navItems(twoPane: Boolean, large: Boolean): List<NavItem> = buildList {
    val spade: @Composable (Modifier) -> Unit = { Text("\u2660", modifier = it) }
    // Two-pane labels the entry as the calculator, since pot odds shows beside it. The "⌘1" glyph
    // matches the Cmd/Ctrl+1 SHOW_CALCULATOR shortcut in shortcut().
    if (twoPane) add(NavItem(TAB_EQUITY, testTag = "tab-equity", label = stringResource(Res.string.tab_calculator), glyph = "⌘1", icon = spade))
    else {
        add(NavItem(TAB_EQUITY, testTag = "tab-equity", label = stringResource(Res.string.tab_equity), icon = spade))
        add(NavItem(TAB_POT_ODDS, testTag = "tab-potodds", label = stringResource(Res.string.tab_pot_odds), icon = { Text("%", modifier = it) }))
    }
    // "⌘2" matches the Cmd/Ctrl+2 SHOW_SPOTS shortcut.
    if (large) add(NavItem(NAV_SPOTS, testTag = "tab-spots", label = stringResource(Res.string.spots_title), glyph = "⌘2", icon = { Text("\u229E", modifier = it) }))
    // "⌘," matches the Cmd/Ctrl+comma SHOW_SETTINGS shortcut.
    add(NavItem(TAB_SETTINGS, testTag = "tab-settings", label = stringResource(Res.string.tab_settings), glyph = "⌘,", icon = { Text("\u2699", modifier = it) }))
}

/// A small Pro-status row for the side navigation: a Pro badge plus the unlocked label or, while
/// locked, the price. Tapping the row opens the paywall.
@Composable
private fun ProStatus(pro: ProUiState, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpen)
            .testTag("sidebar-pro"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is filled while Pro is locked.
        ProBadge(filled = !pro.unlocked)
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        // When no price is known, the label without a price is used.
        val label = if (pro.unlocked) stringResource(Res.string.settings_pro_unlocked)
        else pro.price?.let { stringResource(Res.string.settings_pro_unlock, it) }
            ?: stringResource(Res.string.settings_pro_unlock_no_price)
        Text(text = label, style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/// Window-level keyboard shortcuts. Escape closes the topmost open sheet; Cmd/Ctrl with Z, N, S,
/// 1, 2 or comma sends the matching app command. Returns true only for keys handled here, so text
/// fields keep their own key handling otherwise.
private fun shortcut(event: KeyEvent, equity: EquityUiState, vm: EquityViewModel): Boolean {
    // Only KeyDown is handled, so the key-up of the same press falls through as unhandled.
    if (event.type != KeyEventType.KeyDown) return false
    if (event.key == Key.Escape) {
        // Sheets close innermost first: the picker before the range editor, and so on. One press
        // closes one sheet.
        when {
            equity.picker != null -> vm.closePicker()
            equity.rangeEditor != null -> vm.closeRangeEditor()
            equity.boardAnalysis != null -> vm.closeBoardAnalysis()
            equity.hitsFor != null -> vm.closeHits()
            equity.spotsOpen -> vm.closeSpots()
            else -> return false
        }
        return true
    }
    // Either Meta or Ctrl is accepted, so Cmd and Ctrl both work. This check comes after Escape,
    // so Escape needs no modifier.
    if (!event.isMetaPressed && !event.isCtrlPressed) return false
    val command = when (event.key) {
        Key.Z -> AppCommand.UNDO
        Key.N -> AppCommand.NEW_SPOT
        Key.S -> AppCommand.SAVE_SPOT
        Key.One -> AppCommand.SHOW_CALCULATOR
        Key.Two -> AppCommand.SHOW_SPOTS
        Key.Comma -> AppCommand.SHOW_SETTINGS
        else -> return false
    }
    // The command is handed to AppCommands rather than acting on the view model here.
    AppCommands.sendFromKeyboard(command)
    return true
}
