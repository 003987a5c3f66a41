/*
 * Turns key presses on the equity screen into view-model calls and app-wide command requests, and
 * holds small helpers that read or write Compose state holders, persist settings and build view
 * models. Key handling runs through one entry point. Escape closes the topmost open window.
 * Modifier chords go to AppCommands, RangeSlots or the bench tab. Any other key becomes a brush
 * weight through BrushKeys. Theme and telemetry changes update the state holder first, then the
 * KeyValueStore, then Telemetry, and the bottom bar reads the shared equity state and tab index to
 * decide whether to draw tabs.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.BottomTabs
import com.selrefen.pokercalc.ui.components.NavItem
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.RangeSlots
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.pro.LinkViewModel
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.pro.ProViewModel
import com.selrefen.pokercalc.ui.range.BrushKeys
import com.selrefen.pokercalc.ui.theme.ThemeMode
import java.util.Locale

/**
 * Returns true when the event is consumed, so the caller can stop it from propagating. The bench
 * flag enables the bench-tab chords and lets brush keys work even when no range editor is open.
 */
private fun shortcut(
    event: KeyEvent, state: EquityUiState, vm: EquityViewModel, bench: Boolean,
): Boolean {
    // Only key-down events act, so each press fires once and the matching key-up is not handled.
    if (event.type != KeyEventType.KeyDown) return false

    // Escape закрывает верхнее из открытых окон; если ничего не открыто — не потребляется.
    if (event.key == Key.Escape) {
        // The order of the branches sets which window counts as topmost. With both the picker and
        // the range editor open, one Escape closes only the picker.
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

    // Alt is checked before Ctrl and Meta. Any chord that includes Alt never reaches the Ctrl/Meta
    // command table below.
    if (event.isMetaPressed || event.isCtrlPressed || event.isAltPressed) {
        // Alt+1…5 — слоты диапазонов; Shift передаётся в запрос слота.
        if (event.isAltPressed) {
            // The list position gives the slot index. For example, Alt+Shift+3 sends Request(2,
            // true).
            val slotKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five)
            val index = slotKeys.indexOf(event.key)
            // Alt combined with Ctrl or Meta is rejected here and returns false.
            if (index >= 0 && !event.isMetaPressed && !event.isCtrlPressed) {
                RangeSlots.sendFromKeyboard(RangeSlots.Request(index, event.isShiftPressed))
                return true
            }
            return false
        }
        // Ctrl and Meta map to the same commands, so either one works as the shortcut key.
        when (event.key) {
            Key.Z -> AppCommands.sendFromKeyboard(AppCommand.UNDO)
            Key.N -> AppCommands.sendFromKeyboard(AppCommand.NEW_SPOT)
            Key.S -> AppCommands.sendFromKeyboard(AppCommand.SAVE_SPOT)
            Key.One -> AppCommands.sendFromKeyboard(AppCommand.SHOW_CALCULATOR)
            Key.Two -> AppCommands.sendFromKeyboard(AppCommand.SHOW_SPOTS)
            Key.Comma -> AppCommands.sendFromKeyboard(AppCommand.SHOW_SETTINGS)
            // Keys 3 to 6 map to BenchTab.entries positions 0 to 3. For example, Ctrl+5 selects
            // BenchTab.entries[2].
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
    // Plain keys, including Shift-only presses, end here. A key with no brush weight is already
    // rejected before this check.
    if (!bench && state.rangeEditor == null) return false
    BrushKeys.send(weight)
    return true
}

/**
 * The read and write helpers below only get or set the holder's value. Reads inside a composable
 * still subscribe it to changes.
 */
internal fun readTelemetryEnabled(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeTelemetryEnabled(delegate: MutableState<Boolean>, v: Boolean) { delegate.value = v }

private fun readProState(delegate: State<ProUiState>): ProUiState = delegate.value

internal fun readEquityState(delegate: State<EquityUiState>): EquityUiState = delegate.value

private fun readPotOddsState(delegate: State<PotOddsUiState>): PotOddsUiState = delegate.value

private fun readWhatsNew(delegate: MutableState<String>): String = delegate.value

private fun writeWhatsNew(delegate: MutableState<String>, v: String) { delegate.value = v }

private fun readStudyQuestion(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeStudyQuestion(delegate: MutableState<Boolean>, v: Boolean) { delegate.value = v }

private fun readTab(delegate: MutableIntState): Int = delegate.intValue

internal fun writeTab(delegate: MutableIntState, v: Int) { delegate.intValue = v }

internal fun readPendingCommand(delegate: State<AppCommand?>): AppCommand? = delegate.value

private fun readTesterBuild(delegate: State<Boolean>): Boolean = delegate.value

private fun readThemeMode(delegate: MutableState<ThemeMode>): ThemeMode = delegate.value

private fun writeThemeMode(delegate: MutableState<ThemeMode>, v: ThemeMode) { delegate.value = v }

// Смена темы: применяется, сохраняется и уходит в телеметрию.
private fun onThemeModeChange(store: KeyValueStore, themeMode: MutableState<ThemeMode>, mode: ThemeMode) {
    writeThemeMode(themeMode, mode)
    // The theme is saved under its enum name. The telemetry tag uses the lowercase name, built
    // with the ROOT locale so it does not depend on the device language.
    store.putString("themeMode", mode.name)
    Telemetry.event("theme", "mode" to mode.name.lowercase(Locale.ROOT))
}

private fun onTelemetryEnabledChange(store: KeyValueStore, telemetryEnabled: MutableState<Boolean>, enabled: Boolean) {
    writeTelemetryEnabled(telemetryEnabled, enabled)
    // The flag is stored as the string "1" or "0" under the key "telemetry", not as a boolean.
    store.putString("telemetry", if (enabled) "1" else "0")
    Telemetry.setCollectionEnabled(enabled)
}

private fun proViewModel(billing: BillingStore, store: KeyValueStore): ProViewModel =
    ProViewModel(billing, store)

/**
 * Passing proVm::refresh as a reference lets LinkViewModel trigger a Pro re-read without holding
 * the ProViewModel itself.
 */
private fun linkViewModel(billing: BillingStore, store: KeyValueStore, proVm: ProViewModel): LinkViewModel =
    LinkViewModel(billing, store, proVm::refresh)

// При каждом возобновлении экрана Pro-состояние перечитывается.
private fun LifecycleResumePauseEffectScope.refreshProOnResume(proVm: ProViewModel): LifecyclePauseOrDisposeEffectResult {
    proVm.refresh()
    // The effect scope requires a pause-or-dispose result. The empty block means nothing is undone
    // on pause.
    return onPauseOrDispose { }
}

/**
 * billing::isPro is passed as a function, so the view model can ask for the current Pro status
 * each time it calls it instead of receiving a fixed value.
 */
private fun equityViewModel(store: KeyValueStore, billing: BillingStore): EquityViewModel =
    EquityViewModel(store, billing::isPro)

private fun potOddsViewModel(store: KeyValueStore): PotOddsViewModel = PotOddsViewModel(store)

@Composable
private fun AppBottomBar(
    large: Boolean,
    navItems: List<NavItem>,
    twoPane: Boolean,
    tab: MutableIntState,
    equityState: State<EquityUiState>,
) {
    // The picker is not counted here. An open picker alone leaves the tab bar visible. When shown,
    // the bar's click handler writes the tapped index straight into the tab state.
    val overlay = readEquityState(equityState).rangeEditor != null
        || readEquityState(equityState).boardAnalysis != null
        || readEquityState(equityState).hitsFor != null
        || readEquityState(equityState).spotsOpen
    // Таб-бар только на узком экране; поверх открытого окна — лишь на табе 2.
    if (!large && (!overlay || readTab(tab) == 2)) {
        // В двухпанельной раскладке таб 1 отмечается как таб 0.
        BottomTabs(navItems, if (twoPane && readTab(tab) == 1) 0 else readTab(tab)) { writeTab(tab, it) }
    }
}
