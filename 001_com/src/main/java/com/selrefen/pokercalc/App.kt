/*
 * Sets up the app's top-level theme and the shared layout constants and helpers. App builds a
 * key-value store, picks the initial theme mode from it unless lightThemeOnly forces light, and
 * wraps AppContent in PokerTheme with the derived dark flag. Window-width breakpoints and pane
 * widths all come from FloplineTokens.Space. Small helpers map store tabs to indices, name the
 * visible screen, and cap a pane's width.
 */
package com.selrefen.pokercalc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.selrefen.pokercalc.data.rememberKeyValueStore
import com.selrefen.pokercalc.ui.components.lightThemeOnly
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.StoreTab
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.ThemeMode
import com.selrefen.pokercalc.ui.theme.isDark

/** Width at which the layout splits into two panes instead of the one focused pane. */
private val TWO_PANE_MIN_WIDTH = FloplineTokens.Space.windowExpanded

// Persistent-nav width breakpoints.
private val LARGE_MIN_WIDTH = FloplineTokens.Space.windowLarge
private val SIDEBAR_MIN_WIDTH = FloplineTokens.Space.windowSidebar

// Desktop width breakpoints.
private val WIDE_MIN_WIDTH = FloplineTokens.Space.windowWide
private val CENTERED_MIN_WIDTH = FloplineTokens.Space.windowMedium

// Max widths for the panes.
private val SINGLE_PANE_MAX_WIDTH = FloplineTokens.Space.panePhoneMax
private val EQUITY_PANE_MAX_WIDTH = FloplineTokens.Space.paneEquityMax
private val POT_ODDS_PANE_WIDTH = FloplineTokens.Space.paneSide

/**
 * tabOf maps store tabs onto these indices, and screenName compares its tab argument against them.
 */
private const val TAB_EQUITY = 0
private const val TAB_POT_ODDS = 1
private const val TAB_SETTINGS = 2

private const val PAYWALL_KEY = "paywall"
private const val NAV_SPOTS = 3

@Composable
fun App() {
    val store = rememberKeyValueStore()
    // The store is read only when this state is first created, so later changes made through
    // onThemeModeChange update this state alone.
    var themeMode by remember {
        mutableStateOf(
            if (lightThemeOnly) ThemeMode.LIGHT else ThemeMode.parse(store.getString("themeMode"))
        )
    }
    val dark = isDark(themeMode)
    PokerTheme(dark) {
        AppContent(
            dark = dark,
            store = store,
            themeMode = themeMode,
            onThemeModeChange = { themeMode = it },
        )
    }
}

/** Maps a store tab to its tab index. */
private fun tabOf(tab: StoreTab): Int = when (tab) {
    StoreTab.EQUITY -> TAB_EQUITY
    StoreTab.POT_ODDS -> TAB_POT_ODDS
    StoreTab.SETTINGS -> TAB_SETTINGS
}

/** Short screen name for the current tab and any open overlay. */
private fun screenName(tab: Int, state: EquityUiState): String = when {
    tab == TAB_SETTINGS -> "settings"
    state.rangeEditor != null -> "range_editor"
    state.boardAnalysis != null -> "board_analysis"
    state.hitsFor != null -> "what_hits"
    state.spotsOpen -> "spots"
    tab == TAB_POT_ODDS -> "pot_odds"
    else -> "equity"
}

@Composable
private fun Pane(modifier: Modifier, maxWidth: Dp = Dp.Infinity, content: @Composable () -> Unit) {
    // The outer box takes the full height and centres the inner box at the top. The default
    // maxWidth of Dp.Infinity leaves the width uncapped.
    Box(modifier.fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier.widthIn(max = maxWidth).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}
