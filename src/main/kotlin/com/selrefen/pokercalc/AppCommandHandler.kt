/*
 * Runs during composition and turns each new bus command into view-model calls and tab switches.
 * The effect restarts only when the pending command value changes, and it does nothing when that
 * value is null. For the commands it handles, it acts only if AppCommands.take returns true. For
 * every other command it only moves the UI to the right tab and opens or closes the spots panel.
 */
package com.selrefen.pokercalc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Reacts to a pending bus command: takes the commands handled here and switches to the tab
 * (0 = calculator, 2 = settings) that the remaining ones belong to.
 */
@Composable
internal fun AppCommandHandler(
    equityVm: EquityViewModel,
    guideYou: String,
    pendingCommand: State<AppCommand?>,
    equityState: State<EquityUiState>,
    tab: MutableIntState,
) {
    LaunchedEffect(pendingCommand.value) {
        val command = pendingCommand.value ?: return@LaunchedEffect
        when (command) {
            AppCommand.NEW_SPOT ->
                if (AppCommands.take(command)) {
                    equityVm.clearAll()
                }
            // Take runs before the canUndo check, so an UNDO is consumed even when there is
            // nothing to undo.
            AppCommand.UNDO ->
                if (AppCommands.take(command) && equityState.value.canUndo) {
                    equityVm.undo()
                }
            AppCommand.SHOW_CALCULATOR ->
                if (AppCommands.take(command)) {
                    tab.intValue = TAB_EQUITY
                    equityVm.closeSpots()
                }
            AppCommand.SHOW_SPOTS ->
                if (AppCommands.take(command)) {
                    tab.intValue = TAB_EQUITY
                    equityVm.openSpots()
                }
            AppCommand.SHOW_SETTINGS ->
                if (AppCommands.take(command)) tab.intValue = TAB_SETTINGS
            AppCommand.HELP ->
                if (AppCommands.take(command)) equityVm.showIntro()
            AppCommand.GUIDE ->
                if (AppCommands.take(command)) equityVm.startGuide(guideYou)
            // This command is not taken here. The handler only switches to the calculator tab and
            // opens the spots list.
            AppCommand.SAVE_SPOT -> {
                tab.intValue = TAB_EQUITY
                equityVm.openSpots()
            }
            // Neither share command is taken here. The handler only makes sure the calculator is
            // visible with the spots panel closed.
            AppCommand.SHARE_TEXT, AppCommand.SHARE_IMAGE -> {
                tab.intValue = TAB_EQUITY
                equityVm.closeSpots()
            }
            // The handler does not take these commands; it only switches to the settings tab.
            AppCommand.IMPORT_LIBRARY,
            AppCommand.EXPORT_LIBRARY,
            AppCommand.SUPPORT,
            AppCommand.PRIVACY,
            AppCommand.TERMS,
            AppCommand.RULES,
            -> tab.intValue = TAB_SETTINGS
        }
    }
}
