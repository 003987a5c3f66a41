package com.selrefen.pokercalc

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel

/**
 * Applies an app-level command to the equity view model and the current tab.
 *
 * Commands that act directly are first taken through [AppCommands.take]; undo additionally
 * requires that the equity state can undo. The remaining commands only switch to the tab where
 * they are handled and are not taken here.
 */
internal fun handleAppCommand(
    equityVm: EquityViewModel,
    guideYou: String,
    pendingCommand: State<AppCommand?>,
    equityState: State<EquityUiState>,
    tab: MutableIntState,
) {
    // A null pending command means there is nothing to do.
    val command = pendingCommand.value ?: return
    when (command) {
        AppCommand.NEW_SPOT ->
            if (AppCommands.take(command)) equityVm.clearAll()
        AppCommand.UNDO ->
            if (AppCommands.take(command) && equityState.value.canUndo) {
                equityVm.undo()
            }
        AppCommand.SHOW_CALCULATOR ->
            if (AppCommands.take(command)) {
                // Tab 0 is the Calculator tab, and closing spots shows the calculator itself.
                tab.intValue = TAB_EQUITY
                equityVm.closeSpots()
            }
        AppCommand.SHOW_SPOTS ->
            if (AppCommands.take(command)) {
                tab.intValue = TAB_EQUITY
                equityVm.openSpots()
            }
        AppCommand.SHOW_SETTINGS ->
            if (AppCommands.take(command)) {
                // Settings live on tab 2.
                tab.intValue = TAB_SETTINGS
            }
        AppCommand.HELP ->
            if (AppCommands.take(command)) equityVm.showIntro()
        AppCommand.GUIDE ->
            if (AppCommands.take(command)) equityVm.startGuide(guideYou)
        // These only open the screen that handles them.
        AppCommand.SAVE_SPOT -> {
            // Not taken here, so saving is left to the spots view on tab 0.
            tab.intValue = TAB_EQUITY
            equityVm.openSpots()
        }
        AppCommand.SHARE_TEXT,
        AppCommand.SHARE_IMAGE,
        -> {
            // Spots are closed so the calculator is in view on tab 0.
            tab.intValue = TAB_EQUITY
            equityVm.closeSpots()
        }
        // Library import and export share tab 2 with settings.
        AppCommand.IMPORT_LIBRARY,
        AppCommand.EXPORT_LIBRARY,
        -> tab.intValue = TAB_SETTINGS
        AppCommand.SUPPORT,
        AppCommand.PRIVACY,
        AppCommand.TERMS,
        AppCommand.RULES,
        -> tab.intValue = TAB_SETTINGS
    }
}
