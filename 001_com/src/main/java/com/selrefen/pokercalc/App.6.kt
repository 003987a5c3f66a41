package com.selrefen.pokercalc

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.ui.components.LocalWindowWidth
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LinkSheet
import com.selrefen.pokercalc.ui.pro.LinkViewModel
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.theme.FloplineTokens

/** Minimum window width for the two-pane layout. */
private val TWO_PANE_MIN_WIDTH = FloplineTokens.Space.windowExpanded

/** Minimum window width for the large layout. */
private val LARGE_MIN_WIDTH = FloplineTokens.Space.windowLarge

/** Minimum window width for the Hand sidebar column. */
private val SIDEBAR_MIN_WIDTH = FloplineTokens.Space.windowSidebar

/** Minimum window width for the wide layout. */
private val WIDE_MIN_WIDTH = FloplineTokens.Space.windowWide

/**
 * Derives the layout flags from the window width and keeps the equity view model in step with them
 * before drawing the app content.
 */
@Composable
private fun appMainContent(
    linkVm: LinkViewModel,
    equityState: State<EquityUiState>,
    equityVm: EquityViewModel,
    proState: State<ProUiState>,
    nextCardAllowed: Boolean,
    graphAllowed: Boolean,
    store: KeyValueStore,
    tabIndex: MutableIntState,
    potOddsVm: PotOddsViewModel,
    proVm: ProViewModel,
    onThemeMode: (ThemeMode) -> Unit,
    onTelemetryEnabled: (Boolean) -> Unit,
    connectDevice: () -> Unit,
    themeMode: androidx.compose.runtime.MutableState<ThemeMode>,
    telemetryEnabled: androidx.compose.runtime.MutableState<Boolean>,
    potOddsState: State<PotOddsUiState>,
    whatsNew: androidx.compose.runtime.MutableState<Boolean>,
    studyQuestion: androidx.compose.runtime.MutableState<String?>,
) {
    LinkSheet(linkVm, proState.value.owned)

    // Whether the window is at least LARGE_MIN_WIDTH wide; read by the key handler.
    val winMaxWidthIsLarge = remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .dismissKeyboardOnOutsideTouch()
            // Window-level physical-keyboard shortcuts.
            .onKeyEvent(
                remember(equityState, equityVm) {
                    // The handler is remembered only on equityState and equityVm, so it gets the
                    // width as a state holder and reads it at key time instead of keeping a stale
                    // Boolean.
                    appKeyHandler(equityVm, winMaxWidthIsLarge, equityState)
                },
            ),
    ) {
        // Each threshold is checked on its own with >=, so a width exactly equal to a token
        // already counts as that layout.
        val twoPane = maxWidth >= TWO_PANE_MIN_WIDTH
        val large = maxWidth >= LARGE_MIN_WIDTH
        val wide = maxWidth >= WIDE_MIN_WIDTH
        val sidebar = maxWidth >= SIDEBAR_MIN_WIDTH
        // This is written on every recomposition of the box, so the key handler sees the latest
        // width without being recreated.
        winMaxWidthIsLarge.value = large

        // React to the window entering or leaving the two-pane layout.
        LaunchedEffect(twoPane) {
            appTwoPaneSync(twoPane)
        }

        // React to the window crossing LARGE_MIN_WIDTH.
        LaunchedEffect(large) {
            appLargeSync(large)
        }

        // Bench tab for the current width.
        val benchTab = equityState.value.benchTabFor(wide)

        // Keep the equity bench in sync with the width, bench tab and next-card availability.
        LaunchedEffect(large, benchTab, nextCardAllowed) {
            // This restarts whenever large, benchTab or nextCardAllowed changes, and the previous
            // run is cancelled first.
            appBenchSync(large, equityVm, nextCardAllowed, benchTab)
        }

        // Keep the equity graph in sync with the width and graph availability.
        LaunchedEffect(large, graphAllowed) { appGraphSync(large, graphAllowed, equityVm) }

        val navItems = navItems(twoPane = twoPane, large = large)
        // Expose the window width to the content below.
        CompositionLocalProvider(LocalWindowWidth provides maxWidth) {
            // The box scope is passed on so the content can read the same constraints.
            appContent(
                this@BoxWithConstraints, equityVm, store, large, navItems, twoPane, tabIndex,
                equityState, sidebar, potOddsVm, wide, proVm, proState,
                onThemeMode, onTelemetryEnabled, connectDevice, themeMode, telemetryEnabled,
                potOddsState, whatsNew, studyQuestion,
            )
        }
    }
}
