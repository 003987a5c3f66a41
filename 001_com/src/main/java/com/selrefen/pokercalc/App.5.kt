package com.selrefen.pokercalc

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.ui.StudyQuestion
import com.selrefen.pokercalc.ui.StudyQuestionDialog
import com.selrefen.pokercalc.ui.WhatsNewDialog
import com.selrefen.pokercalc.ui.components.ToastHost
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.IntroDialog
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.theme.FloplineTokens

// The main screen: the bottom bar, the content pane, the intro, what's-new and study-question
// dialogs, and the toast host.
@Composable
fun App(
    equityVm: EquityViewModel = viewModel(),
    potOddsVm: PotOddsViewModel = viewModel(),
    proVm: ProViewModel = viewModel(),
    /** Per-platform key-value store. */
    store: KeyValueStore = remember { PlatformKeyValueStore() },
) {
    val navItems = navItems()
    // Tab index survives rotation and process recreation. Values 0 to 4 match the branches below
    // and also index navItems, so both must keep the same order.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val equityState by equityVm.uiState.collectAsState()
    val potOddsState by potOddsVm.uiState.collectAsState()
    val proState by proVm.uiState.collectAsState()
    // Theme mode is read synchronously from the store inside remember, so the first composition
    // already uses the saved theme.
    var themeMode by remember { mutableStateOf(runCatching { ThemeMode.valueOf(store.string("themeMode") ?: "") }.getOrDefault(ThemeMode.SYSTEM)) }
    // Stores the enum name, which the startup read parses back with valueOf.
    val onThemeMode: (ThemeMode) -> Unit = { mode ->
        themeMode = mode
        store.putString("themeMode", mode.name)
    }
    // Anonymous screen-view analytics. Opt-out: enabled unless the user has asked otherwise.
    var telemetryEnabled by remember { mutableStateOf(store.string("telemetryEnabled") != "0") }
    // Only "0" disables telemetry on read. Any other stored value, or none, leaves it on.
    val onTelemetryEnabled: (Boolean) -> Unit = { enabled ->
        telemetryEnabled = enabled
        store.putString("telemetryEnabled", if (enabled) "1" else "0")
    }
    // Runs with the current nav item on every tab switch. Turning telemetry off takes effect on
    // the next composition.
    AnalyticsEffect(navItems[tab], telemetryEnabled)
    // Version whose highlights the player hasn't seen yet, or null.
    var whatsNew by remember { mutableStateOf<String?>(unseenWhatsNewVersion(store)) }
    var studyQuestion by remember { mutableStateOf(StudyQuestion.shouldAsk(store)) }
    // containerSize is in pixels; it is converted to dp before the 900 dp threshold below.
    val windowInfo = LocalWindowInfo.current
    // Remembered so TelemetryScreen receives the same lambda on every recomposition.
    val connectDevice = remember { { com.selrefen.pokercalc.ble.openBluetoothPairingSettings() } }
    // Exhaustive over DeviceType, so a new device type will not compile until it is placed here.
    val large = when (LocalDeviceType.current) { DeviceType.PHONE -> false; DeviceType.DESKTOP, DeviceType.TABLET -> true }
    // Wide enough to lay the equity screen out on two columns.
    val wide = with(LocalDensity.current) { windowInfo.containerSize.width.toDp() } >= 900.dp
    // Two-pane when the window is wide: EQUITY widens onto two columns (calculator + results); the
    // other tabs centre themselves inside the same pane (see below).
    val twoPane = large && wide
    // Large windows that stay single-pane give the equity screen its bubble sidebar.
    val sidebar = large && !twoPane

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below CENTERED_MIN_WIDTH there is no cap and panes fill the width. At or above it they
        // stop at SINGLE_PANE_MAX_WIDTH.
        val singlePaneMaxWidth = if (maxWidth >= CENTERED_MIN_WIDTH) SINGLE_PANE_MAX_WIDTH else Dp.Infinity
        Scaffold(
            modifier = Modifier.exposeTestTags(),
            bottomBar = { bottomBarContent(large, navItems, twoPane, tab, { tab = it }, equityState) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
                // Every non-EQUITY tab is a single centred column that caps at SINGLE_PANE_MAX_WIDTH
                // once the window is at least CENTERED_MIN_WIDTH wide. EQUITY on wide windows uses
                // the two-pane layout, with the inputs and the result side by side.
                when {
                    tab == 0 && twoPane -> EquityTwoPane(equityVm, innerPadding)
                    tab == 0 -> CenteredPane(singlePaneMaxWidth, innerPadding) {
                        EquityScreen(equityVm, equityState, potOddsVm, potOddsState, onGoToOdds = { tab = 1 }, bubbleSidebar = sidebar)
                    }
                    // A chosen amount is sent to the equity screen's pot size as text, then the
                    // view switches back to the equity tab.
                    tab == 1 -> CenteredPane(singlePaneMaxWidth, innerPadding) { PotOddsScreen(potOddsVm) { amount -> equityVm.onPotSize(sizeToString(amount)); tab = 0 } }
                    tab == 2 -> CenteredPane(singlePaneMaxWidth, innerPadding) { ProScreen(proVm, proUiState = proState) }
                    tab == 3 -> CenteredPane(singlePaneMaxWidth, innerPadding) { TelemetryScreen(connectDevice = connectDevice, telemetryEnabled = telemetryEnabled, onTelemetryEnabledChange = onTelemetryEnabled) }
                    tab == 4 -> CenteredPane(singlePaneMaxWidth, innerPadding) { SettingsScreen(themeMode, onThemeMode) }
                }

        }

        if (equityState.introOpen) {
            IntroDialog(equityVm)
        }

        // "What's new" lists the highlights of the version just installed. It waits while the
        // first-run intro is open; dismissing it records the version as seen.
        val version = whatsNew
        // Held back while the intro is open, so the two dialogs never stack. It appears once the
        // intro closes.
        if (version != null && !equityState.introOpen) {
            // Keyed on version so the callback records the version currently shown.
            val onDismiss = remember(store, version) {
                {
                    // Written before clearing state. The next launch compares against this stored
                    // value.
                    store.putString("whatsNewSeen", version)
                    whatsNew = null
                }
            }
            WhatsNewDialog(version = version, onDismiss = onDismiss)
        }

        if (studyQuestion) {
            // Answering and dismissing are recorded differently in the store. Both hide the dialog
            // for the rest of this session.
            val onAnswer = remember(store) {
                { answer: StudyQuestion.Answer ->
                    StudyQuestion.answer(store, answer)
                    studyQuestion = false
                }
            }
            val onDismiss = remember(store) {
                {
                    StudyQuestion.dismiss(store)
                    studyQuestion = false
                }
            }
            StudyQuestionDialog(
                onAnswer = onAnswer,
                onDismiss = onDismiss,
            )
        }

        // Toasts sit at the bottom centre above the navigation bar inset; on phones they are
        // lifted further to clear the bottom nav.
        ToastHost(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = if (large) FloplineTokens.Space.lg else 88.dp),
        )
    }
}

private val CENTERED_MIN_WIDTH: Dp = FloplineTokens.Space.windowMedium
private val SINGLE_PANE_MAX_WIDTH: Dp = FloplineTokens.Space.panePhoneMax
