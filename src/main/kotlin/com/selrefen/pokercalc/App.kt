package com.selrefen.pokercalc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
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
import com.selrefen.pokercalc.resources.settings_pro_trial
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
import com.selrefen.pokercalc.ui.StudyQuestion
import com.selrefen.pokercalc.ui.StudyQuestionDialog
import com.selrefen.pokercalc.ui.WhatsNew
import com.selrefen.pokercalc.ui.WhatsNewDialog
import com.selrefen.pokercalc.ui.bench.StudyBench
import com.selrefen.pokercalc.ui.components.LocalWindowWidth
import com.selrefen.pokercalc.ui.components.NavItem
import com.selrefen.pokercalc.ui.components.BottomTabs
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.SideNav
import com.selrefen.pokercalc.ui.components.SystemBarsTheme
import com.selrefen.pokercalc.ui.components.ToastHost
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.rememberAppVersion
import com.selrefen.pokercalc.ui.components.rememberIsDebugBuild
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.EquityPart
import com.selrefen.pokercalc.ui.equity.EquityScreen
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.IntroDialog
import com.selrefen.pokercalc.ui.equity.RangeSlots
import com.selrefen.pokercalc.ui.equity.StoreScene
import com.selrefen.pokercalc.ui.equity.StoreTab
import com.selrefen.pokercalc.ui.potodds.PotOddsScreen
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.range.BrushKeys
import com.selrefen.pokercalc.ui.pro.LinkSheet
import com.selrefen.pokercalc.ui.pro.LinkStep
import com.selrefen.pokercalc.ui.pro.LinkViewModel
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
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// Window-width thresholds and pane widths, all taken from the shared spacing tokens in
// `FloplineTokens.Space`. At or above CENTERED_MIN_WIDTH the single pane is capped at
// SINGLE_PANE_MAX_WIDTH; below it the pane fills the window.
private val TWO_PANE_MIN_WIDTH = FloplineTokens.Space.windowExpanded
private val LARGE_MIN_WIDTH = FloplineTokens.Space.windowLarge
private val SIDEBAR_MIN_WIDTH = FloplineTokens.Space.windowSidebar
private val WIDE_MIN_WIDTH = FloplineTokens.Space.windowWide
private val CENTERED_MIN_WIDTH = FloplineTokens.Space.windowMedium
private val SINGLE_PANE_MAX_WIDTH = FloplineTokens.Space.panePhoneMax
private val EQUITY_PANE_MAX_WIDTH = FloplineTokens.Space.paneEquityMax
private val POT_ODDS_PANE_WIDTH = FloplineTokens.Space.paneSide

// Bottom-bar tab indices. NAV_SPOTS is a navigation id only, not a tab.
internal const val TAB_EQUITY = 0
private const val TAB_POT_ODDS = 1
internal const val TAB_SETTINGS = 2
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
    val isDarkTheme = themeMode.isDark()
    PokerTheme(isDarkTheme) {
        // Keep the system bars matched to the active theme.
        SystemBarsTheme(isDarkTheme, followSystem = themeMode == ThemeMode.SYSTEM)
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
        // Device linking adopts Pro from another device, so a finished link re-reads the Pro state.
        val linkVm: LinkViewModel = viewModel { LinkViewModel(billing, store, onAdopted = proVm::refresh) }
        // Settings' connect-device row opens the sheet's menu, the paywall's "add this device" its
        // code entry; null hides both where linking isn't available.
        val onConnectDevice: (() -> Unit)? = if (linkVm.available) ({ linkVm.open() }) else null
        val onAddThisDevice: (() -> Unit)? = if (linkVm.available) ({ linkVm.open(LinkStep.ENTER) }) else null
        val pro by proVm.state.collectAsStateWithLifecycle()
        // In debug builds a launch flag can open the paywall at start-up, on the feature it names.
        LaunchedEffect(Unit) { openDebugPaywall(isDevelopment, store, proVm) }
        // Re-verify on every return to the app — a subscription can lapse or renew while we were away.
        LifecycleResumeEffect(proVm) {
            // Runs on every resume, including the first one after start.
            proVm.refresh()
            // LifecycleResumeEffect requires this block. Nothing is held between resume and pause,
            // so it is empty.
            onPauseOrDispose { }
        }
        val equityVm: EquityViewModel = viewModel {
            // Bound to the billing store chosen above: the third saved spot asks it for a review.
            EquityViewModel(store, requestReview = requestReviewAction(billing))
        }
        val potOddsVm: PotOddsViewModel = viewModel { PotOddsViewModel(store) }
        val equityStateHolder = equityVm.state.collectAsStateWithLifecycle()
        val equityState by equityStateHolder
        val potOddsState by potOddsVm.state.collectAsStateWithLifecycle()
        // Pro gates: store-scene frames always allow both features; otherwise the entitlement decides.
        val nextCardAllowed = storeScene != null || pro.allows(ProFeature.NEXT_CARD)
        val graphAllowed = storeScene != null || pro.allows(ProFeature.EQUITY_GRAPH)
        // Reruns only when either gate flips. It also runs once at start, so the view model always
        // receives the current access.
        LaunchedEffect(nextCardAllowed, graphAllowed) {
            applyEquityAllowances(nextCardAllowed, equityVm, graphAllowed)
        }
        LaunchedEffect(storeScene) { if (storeScene != null) equityVm.applyStoreScene(storeScene) }
        // Saved across recreation; a store scene only chooses the starting tab.
        val tabState = rememberSaveable { mutableIntStateOf(storeScene?.tab?.let(::tabOf) ?: TAB_EQUITY) }
        var tab by tabState
        // When the guide starts, bring it onto the Equity tab.
        val guideStep = equityState.guideStep
        // Keyed on the comparison rather than the step, so the effect restarts only when guideStep
        // moves to or away from 0, not on every step.
        LaunchedEffect(guideStep == 0) {
            if (equityState.guideStep == 0 && tab != TAB_EQUITY) tab = TAB_EQUITY
        }
        // Drive the same view-model actions as the on-screen UI when an app command arrives.
        val appCommands = AppCommands.pending.collectAsStateWithLifecycle()
        // Resolved here because stringResource is composable and cannot be called inside the
        // command handler's effect.
        val guideYou = stringResource(Res.string.guide_you)
        // Takes the commands that act here (new spot, undo, calculator, spots, settings, help,
        // guide) and brings up the tab where the screens take the others.
        AppCommandHandler(equityVm, guideYou, appCommands, equityStateHolder, tabState)
        // Range-slot requests from the menu and Alt+1…5 are saved or loaded, with a toast.
        PendingSlotWatcher(equityVm)
        // Saved spots and ranges changed by another device reload the library.
        CloudChangesEffect(equityVm)
        // What's new and the study question are decided once, at first composition.
        val appVersion = rememberAppVersion()
        // The version is marked as seen right away when there is nothing to show.
        var whatsNewShown by remember {
            // Passes whether the intro is closed. A previewed store scene suppresses the note.
            val show = WhatsNew.toShow(appVersion, store.getString(WhatsNew.SEEN_KEY), !equityState.introOpen)
                .let { if (storeScene == null) it else null }
            WhatsNew.majorMinor(appVersion)?.let { if (show == null) store.putString(WhatsNew.SEEN_KEY, it) }
            mutableStateOf(show)
        }
        // Must come after whatsNewShown, which it reads, so at most one of the two launch prompts
        // opens.
        var studyQuestionShown by remember {
            val forced = isDevelopment && store.getString("studyQuestion") == "1"
            val due = StudyQuestion.shouldAskAtLaunch(store, Telemetry.collects && loggingEnabled)
            mutableStateOf(storeScene == null && whatsNewShown == null && !equityState.introOpen && (due || forced))
        }
        // Report the active screen when it changes.
        val activeScreen = screenName(tab, equityState)
        // Keyed on the name, so a screen is reported only when it changes.
        LaunchedEffect(activeScreen) { Telemetry.screen(activeScreen) }

        // The tester menu shows in debug builds or when enabled at runtime.
        val testerActive by TesterMenu.enabled.collectAsStateWithLifecycle()
        val showTesterMenu = isDevelopment || testerActive
        ProHost(
            proVm,
            // Store-scene frames render without the Pro host's dialogs.
            storeScene != null,
            showTesterMenu,
            onAddThisDevice,
        ) {
        // The device-link sheet (show code, enter code, devices) over the whole layout.
        LinkSheet(linkVm, pro.owned)
        // Whether the window is large, for the key handler, which reads it at key time.
        val windowIsLarge = remember { mutableStateOf(false) }
        // Key events go to the focused node and up through its parents, so the layout itself
        // holds focus; otherwise the shortcuts below would wait for a field to be focused.
        val keyFocus = remember { FocusRequester() }
        // Outside taps dismiss the keyboard; window-level shortcuts are handled here so they act even
        // when no field has focus.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .dismissKeyboardOnOutsideTouch()
                .onKeyEvent(remember(equityStateHolder, equityVm) { ShortcutKeyHandler(equityVm, windowIsLarge, equityStateHolder) })
                .focusRequester(keyFocus)
                // Taken at start, and again whenever a field lets go of focus (an outside tap, Done),
                // which clears it from the whole window.
                .onFocusChanged { if (!it.hasFocus) keyFocus.requestFocus() }
                .focusable(),
        ) {
            // `large` is tested before `twoPane` further down, so when both hold the large layout
            // wins. `sidebar` only extends the side navigation inside the large layout.
            val twoPane = maxWidth >= TWO_PANE_MIN_WIDTH
            val large = maxWidth >= LARGE_MIN_WIDTH
            val sidebar = maxWidth >= SIDEBAR_MIN_WIDTH
            // The study bench draws its ON BOARD column beside the tabbed output column.
            val wide = maxWidth >= WIDE_MIN_WIDTH
            windowIsLarge.value = large

            // Report the effective horizontal layout when it changes.
            LaunchedEffect(twoPane) { Telemetry.event("layout", "two_pane" to twoPane.toString()) }

            // twoPane and large are reported separately, so one resize can send two events.
            LaunchedEffect(large) { Telemetry.event("layout", "large" to large.toString()) }

            // In the large layout Next Card is open only while the bench shows its tab, so the
            // board cards are dropped when Next Card is not allowed. It fires on entering the large
            // layout, on a change of bench tab, and on gaining or losing access.
            NextCardOpenEffect(large, equityVm, nextCardAllowed, equityState.benchTabFor(wide))

            // The per-player equity graph opens on entering the large layout when Equity Graph is
            // allowed; without access applyEquityAllowances has already dropped it.
            DistributionOpenEffect(large, graphAllowed, equityVm)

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
                            BottomTabs(navItems, selected = if (twoPane && tab == TAB_POT_ODDS) TAB_EQUITY else tab, onSelect = { tab = it })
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
                        selected = selectedRail,
                        onSelect = { id ->
                            if (id == NAV_SPOTS) { tab = TAB_EQUITY; equityVm.openSpots() }
                            else { tab = id; if (id == TAB_EQUITY) equityVm.closeSpots() }
                        },
                        wide = sidebar,
                        brand = stringResource(Res.string.app_name),
                    ) {
                        // The status row is hidden when everything is free.
                        if (!pro.everythingFree) ProStatus(pro) { proVm.openPaywall(null) }
                    }
                    if (tab == TAB_SETTINGS) {
                        // Settings is a single fluid pane, with no Tools column.
                        Pane(Modifier.weight(1f), SINGLE_PANE_MAX_WIDTH) {
                            SettingsScreen(
                                equityState,
                                equityVm,
                                themeMode, setThemeMode,
                                loggingEnabled, setLoggingEnabled,
                                verticalPadding,
                                pro,
                                { proVm.openPaywall(null) },
                                // Opens the paywall and restores earlier purchases.
                                { proVm.openPaywall(null); proVm.restore() },
                                onConnectDevice,
                            )
                        }
                    } else {
                        // The study bench: the spot column, the focused player's range and the
                        // tabbed output column (on board, next card, graph, pot odds); a wide
                        // window draws ON BOARD as a column of its own.
                        StudyBench(equityState, equityVm, potOddsState, potOddsVm, verticalPadding, wide, Modifier.weight(1f))
                    }
                }
            } else {
                // Below the large layout, Settings takes precedence over the two-pane split.
                if (tab == TAB_SETTINGS) {
                    // Settings as a single capped pane.
                    Pane(padded, SINGLE_PANE_MAX_WIDTH) {
                        SettingsScreen(
                            equityState,
                            equityVm,
                            themeMode, setThemeMode,
                            loggingEnabled, setLoggingEnabled,
                            verticalPadding,
                            pro,
                            { proVm.openPaywall(null) },
                            { proVm.openPaywall(null); proVm.restore() },
                            onConnectDevice,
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

                // "What's new" lists the highlights of the version just installed. It waits while
                // the first-run intro is open; dismissing it records the version as seen.
                val whatsNewVersion = whatsNewShown
                if (whatsNewVersion != null && !equityState.introOpen) {
                    WhatsNewDialog(
                        version = whatsNewVersion,
                        onDismiss = {
                            store.putString(WhatsNew.SEEN_KEY, whatsNewVersion)
                            whatsNewShown = null
                        },
                    )
                }

                // Answering and dismissing are recorded differently in the store. Both hide the
                // dialog for the rest of this session.
                if (studyQuestionShown) {
                    StudyQuestionDialog(
                        onAnswer = { answer ->
                            StudyQuestion.answer(store, answer)
                            studyQuestionShown = false
                        },
                        onDismiss = {
                            StudyQuestion.dismiss(store)
                            studyQuestionShown = false
                        },
                    )
                }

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
    val spade: @Composable (Color) -> Unit = { Text("\u2660", color = it) }
    // Two-pane labels the entry as the calculator, since pot odds shows beside it. The "⌘1" glyph
    // matches the Cmd/Ctrl+1 SHOW_CALCULATOR shortcut in shortcut().
    if (twoPane) add(NavItem(TAB_EQUITY, tag = "tab-equity", label = stringResource(Res.string.tab_calculator), shortcut = "⌘1", icon = spade))
    else {
        add(NavItem(TAB_EQUITY, tag = "tab-equity", label = stringResource(Res.string.tab_equity), icon = spade))
        add(NavItem(TAB_POT_ODDS, tag = "tab-potodds", label = stringResource(Res.string.tab_pot_odds), icon = { Text("%", color = it) }))
    }
    // "⌘2" matches the Cmd/Ctrl+2 SHOW_SPOTS shortcut.
    if (large) add(NavItem(NAV_SPOTS, tag = "tab-spots", label = stringResource(Res.string.spots_title), shortcut = "⌘2", icon = { Text("\u229E", color = it) }))
    // "⌘," matches the Cmd/Ctrl+comma SHOW_SETTINGS shortcut.
    add(NavItem(TAB_SETTINGS, tag = "tab-settings", label = stringResource(Res.string.tab_settings), shortcut = "⌘,", icon = { Text("\u2699", color = it) }))
}

/// A small Pro-status row for the side navigation: a Pro badge plus the trial days left, the
/// unlocked label or, while locked, the price. Tapping the row opens the paywall.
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
        ProBadge(locked = !pro.unlocked)
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        // When no price is known, the label without a price is used.
        val label = when {
            // The trial branch is checked before unlocked, so it wins whenever both hold. The day
            // count is passed twice: once to pick the plural form and once to fill the text.
            pro.onTrial -> pluralStringResource(Res.plurals.settings_pro_trial, pro.trialDaysLeft, pro.trialDaysLeft)
            pro.unlocked -> stringResource(Res.string.settings_pro_unlocked)
            else -> pro.price?.let { stringResource(Res.string.settings_pro_unlock, it) }
                ?: stringResource(Res.string.settings_pro_unlock_no_price)
        }
        Text(text = label, style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/// Window-level keyboard shortcuts. Escape closes the topmost open sheet; Cmd/Ctrl with Z, N, S,
/// 1, 2 or comma sends the matching app command, with 3–6 it picks a bench tab; Alt+1…5 load a
/// range slot (with Shift, save it); plain weight keys set the range brush. Returns true only for
/// keys handled here, so text fields keep their own key handling otherwise. [bench] is whether the
/// study bench is showing (the large layout).
internal fun shortcut(
    event: KeyEvent, state: EquityUiState, vm: EquityViewModel, bench: Boolean,
): Boolean {
    // Only KeyDown is handled. KeyUp and repeats of other types return false, so one press never
    // fires a shortcut twice.
    if (event.type != KeyEventType.KeyDown) return false

    // Escape закрывает верхнее из открытых окон; если ничего не открыто — не потребляется.
    if (event.key == Key.Escape) {
        // The order sets which window counts as topmost. One press closes only the first open
        // window in this list, so the picker closes before the range editor beneath it.
        when {
            state.picker != null -> vm.closePicker()
            state.rangeEditor != null -> vm.closeRangeEditor()
            state.boardAnalysis != null -> vm.closeBoardAnalysis()
            state.hitsFor != null -> vm.closeHits()
            state.spotsOpen -> vm.closeSpots()
            else -> return false
        }
        return true
    }

    if (event.isMetaPressed || event.isCtrlPressed || event.isAltPressed) {
        // Alt+1…5 — слоты диапазонов; Shift передаётся в запрос слота.
        if (event.isAltPressed) {
            val slotKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five)
            val index = slotKeys.indexOf(event.key)
            // Alt together with Meta or Ctrl is not a slot shortcut. Any Alt combination returns
            // here and never reaches the Meta/Ctrl table below, so Alt+Z does not undo.
            if (index >= 0 && !event.isMetaPressed && !event.isCtrlPressed) {
                // The slot index is zero-based, so Alt+1 asks for slot 0 and Alt+5 for slot 4.
                RangeSlots.sendFromKeyboard(RangeSlots.Request(index, event.isShiftPressed))
                return true
            }
            return false
        }
        when (event.key) {
            Key.Z -> AppCommands.sendFromKeyboard(AppCommand.UNDO)
            Key.N -> AppCommands.sendFromKeyboard(AppCommand.NEW_SPOT)
            Key.S -> AppCommands.sendFromKeyboard(AppCommand.SAVE_SPOT)
            Key.One -> AppCommands.sendFromKeyboard(AppCommand.SHOW_CALCULATOR)
            Key.Two -> AppCommands.sendFromKeyboard(AppCommand.SHOW_SPOTS)
            Key.Comma -> AppCommands.sendFromKeyboard(AppCommand.SHOW_SETTINGS)
            // The key position picks the BenchTab entry: Ctrl+3 selects entries[0] and Ctrl+6
            // selects entries[3]. BenchTab must keep at least four entries in this order.
            Key.Three, Key.Four, Key.Five, Key.Six -> {
                if (!bench) return false    // вне бенча табы бенча не переключаются
                vm.setBenchTab(
                    BenchTab.entries[
                        listOf(Key.Three, Key.Four, Key.Five, Key.Six).indexOf(event.key)
                    ],
                )
            }
            else -> return false
        }
        return true
    }
    // Кисть редактора: работает в бенче или при открытом редакторе диапазона
    val weight = BrushKeys.weightOf(event.key) ?: return false
    // Outside the bench with no range editor open, the key is not consumed and reaches other
    // handlers.
    if (!bench && state.rangeEditor == null) return false
    BrushKeys.send(weight)
    return true
}
