/*
 * Builds the app's main screen content and the state around it. The theme and telemetry settings
 * are persisted to the key-value store. One billing store is chosen and shared by the Pro, link
 * and equity view models. The composable also starts their background work and decides which
 * single launch prompt to show, the what's-new notice or the study question. Pending app commands
 * are routed to the equity view model, which picks the tab, and the result is rendered as
 * AppScreen inside ProHost.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrefen.pokercalc.billing.Billing
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.FakeBillingStore
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.StudyQuestion
import com.selrefen.pokercalc.ui.WhatsNew
import com.selrefen.pokercalc.ui.components.SystemBarsTheme
import com.selrefen.pokercalc.ui.components.rememberAppVersion
import com.selrefen.pokercalc.ui.components.rememberIsDebugBuild
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.StoreScene
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LinkStep
import com.selrefen.pokercalc.ui.pro.LinkViewModel
import com.selrefen.pokercalc.ui.pro.ProHost
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.theme.ThemeMode
import org.jetbrains.compose.resources.stringResource

// Main content of App: view models, launch-time state and the Pro host around the screens.
@Composable
private fun AppContent(
    dark: Boolean,
    store: KeyValueStore,
    themeMode: MutableState<ThemeMode>,
) {
    SystemBarsTheme(dark, themeMode.value == ThemeMode.SYSTEM)
    // Keyed on store, so the lambda is rebuilt only when the store changes. It updates the shared
    // state first so the theme switches at once, then saves the enum name under "themeMode".
    val onThemeMode = remember(store) {
        { mode: ThemeMode ->
            themeMode.value = mode
            store.putString("themeMode", mode.name)
        }
    }
    // The stored value is read only on first composition. Later changes go through
    // onTelemetryEnabled, which keeps the state and the store in step.
    var telemetryEnabled by remember { mutableStateOf(Telemetry.isEnabledSetting(store.getString("telemetry"))) }
    // Applies the setting when this content enters composition and again whenever it changes.
    LaunchedEffect(telemetryEnabled) { Telemetry.setEnabled(telemetryEnabled) }
    val onTelemetryEnabled = remember(store) {
        { enabled: Boolean ->
            telemetryEnabled = enabled
            // Saved as the text "true" or "false".
            store.putString("telemetry", enabled.toString())
        }
    }
    val debugBuild = rememberIsDebugBuild()
    // Debug builds can preview a store scene and swap in a fake billing store.
    val storeScene = remember {
        // Release builds never read the "storeScene" key, so storeScene is always null there.
        if (debugBuild) StoreScene.parse(store.getString("storeScene")) else null
    }
    // The fake store is used only when parsing returns non-null; otherwise Billing.store is used.
    // The same instance is handed to every view model below, so they share one billing source.
    val billing: BillingStore = remember {
        (if (debugBuild) FakeBillingStore.parse(store.getString("fakeStore"), store) else null)
            ?: Billing.store
    }
    val proVm: ProViewModel = viewModel { ProViewModel(billing, store) }
    // LinkViewModel takes proVm, so proVm has to be created first.
    val linkVm: LinkViewModel = viewModel { LinkViewModel(billing, store, proVm) }
    // Null hides the connect-device row where linking isn't available.
    val onConnectDevice: (() -> Unit)? = if (linkVm.available) linkVm::open else null

    val proState by proVm.state.collectAsStateWithLifecycle()
    // The Unit key runs start once, when this content first enters composition.
    LaunchedEffect(Unit) { proVm.start(debugBuild, store) }
    // Refreshes Pro state on every resume; there is nothing to undo on pause.
    LifecycleResumeEffect(proVm) {
        proVm.refresh()
        onPauseOrDispose { }
    }
    val equityVm: EquityViewModel = viewModel { EquityViewModel(store, billing) }
    val potOddsVm: PotOddsViewModel = viewModel { PotOddsViewModel(store) }
    val equityState by equityVm.state.collectAsStateWithLifecycle()
    val potOddsState by potOddsVm.state.collectAsStateWithLifecycle()

    // A previewed store scene unlocks the Pro features.
    val nextCardOk = storeScene != null ||
        proState.allows(ProFeature.NEXT_CARD)
    val graphOk = storeScene != null ||
        proState.allows(ProFeature.EQUITY_GRAPH)
    // Relaunched whenever either permission flips, so the equity view model's live loops follow
    // Pro changes.
    LaunchedEffect(nextCardOk, graphOk) { equityVm.setLiveLoops(nextCardOk, graphOk) }
    LaunchedEffect(storeScene) { storeScene?.let { equityVm.showScene(it) } }
    // The equity and graph loops are separate effects so they run side by side. Both restart if
    // the view model instance changes.
    LaunchedEffect(equityVm) { equityVm.runEquity() }
    LaunchedEffect(equityVm) { equityVm.runGraph() }

    val appVersion = rememberAppVersion()
    // The version is marked as seen right away when there is nothing to show.
    var whatsNewShown by remember {
        // The prompt may show only when the intro is closed. A previewed store scene suppresses it
        // entirely.
        val show = WhatsNew.toShow(appVersion, store.getString("whatsNewSeen"), !equityState.introOpen)
            .let { if (storeScene == null) it else null }
        // With nothing to show, the current major.minor version is stored as seen. If majorMinor
        // returns null, nothing is written.
        WhatsNew.majorMinor(appVersion)?.let { if (show == null) store.putString("whatsNewSeen", it) }
        mutableStateOf(show)
    }
    var studyQuestionShown by remember {
        // Only a debug build with the value "1" forces the question.
        val forced = debugBuild &&
            store.getString("studyQuestion") == "1"
        val due = StudyQuestion.shouldAskAtLaunch(store, Telemetry.collects && telemetryEnabled)
        // Only one launch prompt is allowed. For example, if the question is due but a what's-new
        // notice is pending, this evaluates to false. Because this is remembered, dismissing the
        // notice later does not bring the question back.
        mutableStateOf(
            storeScene == null &&
                whatsNewShown == null &&
                !equityState.introOpen &&
                (due || forced),
        )
    }

    // Survives recreation. The initial tab comes from the scene's tab via tabOf, or 0 otherwise.
    var tab by rememberSaveable { mutableIntStateOf(storeScene?.tab?.let(::tabOf) ?: 0) }
    // Keyed on the boolean, so the effect reruns only when guideStep reaches or leaves 0. Reaching
    // 0 returns to the first tab.
    LaunchedEffect(equityState.guideStep == 0) {
        if (equityState.guideStep == 0) tab = 0
    }
    val pendingCommand by AppCommands.pending.collectAsStateWithLifecycle()
    val guideYouLabel = stringResource(Res.string.guide_you)
    LaunchedEffect(pendingCommand) {
        pendingCommand?.let { command ->
            tab = equityVm.onCommand(command, equityState, tab, guideYouLabel)
            AppCommands.consume(command)
        }
    }
    val screen = screenName(tab, equityState)
    // Sends a telemetry screen event each time the derived screen name changes.
    LaunchedEffect(screen) { Telemetry.screen(screen) }
    val testerBuild by TesterMenu.enabled.collectAsStateWithLifecycle()

    // The link opener is passed only when linking is available, and it opens at the ENTER step.
    ProHost(
        proVm,
        storeScene != null,
        debugBuild || testerBuild,
        linkVm.takeIf { it.available }?.let { { it.open(LinkStep.ENTER) } },
    ) {
        // The done callbacks clear each launch prompt for the rest of this composition.
        AppScreen(
            tab = tab,
            onTab = { tab = it },
            equityState = equityState,
            equityVm = equityVm,
            potOddsState = potOddsState,
            potOddsVm = potOddsVm,
            proState = proState,
            proVm = proVm,
            linkVm = linkVm,
            nextCardAllowed = nextCardOk,
            graphAllowed = graphOk,
            store = store,
            themeMode = themeMode.value,
            onThemeMode = onThemeMode,
            telemetryEnabled = telemetryEnabled,
            onTelemetryEnabled = onTelemetryEnabled,
            onConnectDevice = onConnectDevice,
            whatsNew = whatsNewShown,
            onWhatsNewDone = { whatsNewShown = null },
            studyQuestion = studyQuestionShown,
            onStudyQuestionDone = { studyQuestionShown = false },
        )
    }
}
