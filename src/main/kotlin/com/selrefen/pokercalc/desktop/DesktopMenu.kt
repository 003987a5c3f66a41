/*
 * Builds the desktop window's native menu bar and a themed About dialog. Most menu items do no
 * work themselves: they post an AppCommand through AppCommands, or a RangeSlots.Request through
 * RangeSlots, so the real handling lives with whoever receives those messages. Zoom items call
 * DesktopZoom, Window items change the WindowState passed in, and Exit and About call the caller's
 * callbacks. The layout branches on whether DesktopPlatform reports macOS, and most shortcuts go
 * through keys(), which picks Command on macOS and Ctrl elsewhere.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.guide_start
import com.selrefen.pokercalc.resources.menu_about
import com.selrefen.pokercalc.resources.menu_copy_text
import com.selrefen.pokercalc.resources.menu_edit
import com.selrefen.pokercalc.resources.menu_export
import com.selrefen.pokercalc.resources.menu_exit
import com.selrefen.pokercalc.resources.menu_file
import com.selrefen.pokercalc.resources.menu_help
import com.selrefen.pokercalc.resources.menu_help_title
import com.selrefen.pokercalc.resources.menu_import
import com.selrefen.pokercalc.resources.menu_minimize
import com.selrefen.pokercalc.resources.menu_new_spot
import com.selrefen.pokercalc.resources.menu_range_slots
import com.selrefen.pokercalc.resources.menu_save_image
import com.selrefen.pokercalc.resources.menu_save_spot
import com.selrefen.pokercalc.resources.menu_slot_load
import com.selrefen.pokercalc.resources.menu_slot_save
import com.selrefen.pokercalc.resources.menu_view
import com.selrefen.pokercalc.resources.menu_window
import com.selrefen.pokercalc.resources.menu_zoom
import com.selrefen.pokercalc.resources.menu_zoom_in
import com.selrefen.pokercalc.resources.menu_zoom_out
import com.selrefen.pokercalc.resources.menu_zoom_reset
import com.selrefen.pokercalc.resources.privacy_policy
import com.selrefen.pokercalc.resources.rules_title
import com.selrefen.pokercalc.resources.settings_support
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.tab_calculator
import com.selrefen.pokercalc.resources.tab_settings
import com.selrefen.pokercalc.resources.terms_of_use
import com.selrefen.pokercalc.resources.tester_menu
import com.selrefen.pokercalc.resources.undo
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.equity.RangeSlots
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.ThemeMode
import com.selrefen.pokercalc.ui.theme.isDark
import org.jetbrains.compose.resources.stringResource

/**
 * Нативное меню приложения — строка вверху экрана на macOS, меню окна на
 * Windows/Linux: File / Edit / View / Window (только macOS) / Help.
 * Пункты отсылают [AppCommand] через [AppCommands] (слоты диапазонов — [RangeSlots.Request]
 * через [RangeSlots]); масштаб меняет [DesktopZoom], About и выход — [onAbout] / [onExit].
 */
@Composable
fun FrameWindowScope.DesktopMenuBar(
    state: WindowState,
    onAbout: () -> Unit,
    onExit: () -> Unit,
) {
    // Read once per composition. It decides both which modifier keys() uses and which items
    // appear: Settings, Exit and About only when false, and the Window menu only when true.
    val mac = DesktopPlatform.os == DesktopPlatform.Os.MAC
    MenuBar {
        Menu(stringResource(Res.string.menu_file)) {
            // keys() gives Command+N on macOS and Ctrl+N on Windows and Linux; every keys() call
            // below follows the same rule.
            Item(stringResource(Res.string.menu_new_spot), shortcut = keys(mac, Key.N)) {
                AppCommands.send(AppCommand.NEW_SPOT)
            }
            Item(stringResource(Res.string.menu_save_spot), shortcut = keys(mac, Key.S)) {
                AppCommands.send(AppCommand.SAVE_SPOT)
            }
            Separator()
            // With shift = true this becomes Command+Shift+C or Ctrl+Shift+C. Plain C is not bound
            // anywhere in this menu.
            Item(stringResource(Res.string.menu_copy_text), shortcut = keys(mac, Key.C, shift = true)) {
                AppCommands.send(AppCommand.SHARE_TEXT)
            }
            Item(stringResource(Res.string.menu_save_image), shortcut = keys(mac, Key.E, shift = true)) {
                AppCommands.send(AppCommand.SHARE_IMAGE)
            }
            Separator()
            // Import and export have no shortcut, so they can only be reached by clicking.
            Item(stringResource(Res.string.menu_import)) {
                AppCommands.send(AppCommand.IMPORT_LIBRARY)
            }
            Item(stringResource(Res.string.menu_export)) {
                AppCommands.send(AppCommand.EXPORT_LIBRARY)
            }
            // Настройки и выход — только на Windows/Linux.
            if (!mac) {
                Separator()
                // Inside this branch mac is always false, so this is always Ctrl+Comma.
                Item(stringResource(Res.string.tab_settings), shortcut = keys(mac, Key.Comma)) {
                    AppCommands.send(AppCommand.SHOW_SETTINGS)
                }
                Separator()
                // onExit is handed straight to the item, so closing the window is up to the
                // caller.
                Item(stringResource(Res.string.menu_exit), onClick = onExit)
            }
        }
        Menu(stringResource(Res.string.menu_edit)) {
            Item(stringResource(Res.string.undo), shortcut = keys(mac, Key.Z)) {
                AppCommands.send(AppCommand.UNDO)
            }
            Separator()
            // The 5 save/load range slots. Load is ⌥1–5 and save is ⇧⌥1–5.
            Menu(stringResource(Res.string.menu_range_slots)) {
                // The list index pairs each slot with its digit key. For example, i = 2 gives
                // Key.Three, the label "3" and Request(2, ...). Both loops run over 0..4 to match
                // the five keys here, so changing the slot count means changing the list and both
                // ranges.
                val digits = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five)
                // Slots are indexed 0–4 in the Request, while the label shows i + 1, so slot 0
                // reads as "1". These bindings use Alt directly rather than keys(), so they
                // are the same on every system.
                for (i in 0..4) {
                    val key = digits[i]
                    // Load items use Alt plus the digit and send save = false. For example, Alt+1
                    // loads slot index 0.
                    Item(
                        stringResource(Res.string.menu_slot_load, i + 1),
                        shortcut = KeyShortcut(key, alt = true),
                    ) { RangeSlots.send(RangeSlots.Request(i, save = false)) }
                }
                Separator()
                for (i in 0..4) {
                    val key = digits[i]
                    // Save items reuse the same digit and add Shift. For example, i = 4 gives
                    // Alt+Shift+5 and Request(4, save = true).
                    Item(
                        stringResource(Res.string.menu_slot_save, i + 1),
                        shortcut = KeyShortcut(key, alt = true, shift = true),
                    ) { RangeSlots.send(RangeSlots.Request(i, save = true)) }
                }
            }
        }
        Menu(stringResource(Res.string.menu_view)) {
            // These digits are also used by the slot shortcuts, but with Command or Ctrl instead
            // of Alt, so the bindings stay distinct: Command/Ctrl+1 shows the calculator and
            // Command/Ctrl+2 shows spots.
            Item(stringResource(Res.string.tab_calculator), shortcut = keys(mac, Key.One)) {
                AppCommands.send(AppCommand.SHOW_CALCULATOR)
            }
            Item(stringResource(Res.string.spots_title), shortcut = keys(mac, Key.Two)) {
                AppCommands.send(AppCommand.SHOW_SPOTS)
            }
            Separator()
            // Key.Equals is the unshifted key, so zoom in is Command/Ctrl+= and not a shifted
            // plus. The zoom level is held by DesktopZoom, not by the WindowState.
            Item(stringResource(Res.string.menu_zoom_in), shortcut = keys(mac, Key.Equals)) {
                DesktopZoom.zoomIn()
            }
            Item(stringResource(Res.string.menu_zoom_out), shortcut = keys(mac, Key.Minus)) {
                DesktopZoom.zoomOut()
            }
            Item(stringResource(Res.string.menu_zoom_reset), shortcut = keys(mac, Key.Zero)) {
                DesktopZoom.reset()
            }
        }
        // Меню Window — только на macOS.
        if (mac) {
            Menu(stringResource(Res.string.menu_window)) {
                // This menu exists only when mac is true, so the shortcut is always Command+M.
                // Setting isMinimized on the shared WindowState is what minimizes the window.
                Item(stringResource(Res.string.menu_minimize), shortcut = keys(mac, Key.M)) {
                    state.isMinimized = true
                }
                Item(stringResource(Res.string.menu_zoom)) {
                    // Toggles between placements. Maximized becomes Floating, and any other
                    // placement becomes Maximized, so a fullscreen window goes to Maximized rather
                    // than Floating.
                    state.placement = if (state.placement == WindowPlacement.Maximized) {
                        WindowPlacement.Floating
                    } else {
                        WindowPlacement.Maximized
                    }
                }
            }
        }
        Menu(stringResource(Res.string.menu_help_title)) {
            // None of the Help items has a shortcut, and each one only posts its command.
            Item(stringResource(Res.string.menu_help)) {
                AppCommands.send(AppCommand.HELP)
            }
            Item(stringResource(Res.string.guide_start)) {
                AppCommands.send(AppCommand.GUIDE)
            }
            Separator()
            Item(stringResource(Res.string.settings_support)) {
                AppCommands.send(AppCommand.SUPPORT)
            }
            Item(stringResource(Res.string.privacy_policy)) {
                AppCommands.send(AppCommand.PRIVACY)
            }
            Item(stringResource(Res.string.terms_of_use)) {
                AppCommands.send(AppCommand.TERMS)
            }
            Item(stringResource(Res.string.rules_title)) {
                AppCommands.send(AppCommand.RULES)
            }
            // Debug builds only: the desktop's stand-in for the phone's shake, which opens the tester menu.
            if (DesktopPlatform.debug) Item(stringResource(Res.string.tester_menu)) { TesterMenu.shake() }
            // About — только на Windows/Linux.
            if (!mac) {
                Separator()
                // This is the only About entry the menu bar adds. On macOS, onAbout is not reached
                // from this menu.
                Item(stringResource(Res.string.menu_about), onClick = onAbout)
            }
        }
    }
}

/** Диалог About в теме, сохранённой в настройках. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // remember keeps the theme read when the dialog is first composed. If the stored "themeMode"
    // changes while the dialog is open, the dialog keeps the old theme until it is composed again.
    val mode = remember { ThemeMode.parse(DesktopPlatform.store.getString("themeMode")) }
    // The parsed mode decides the dark flag passed to PokerTheme, so the dialog follows the saved
    // theme rather than a default.
    PokerTheme(mode.isDark()) {
        LedgerDialog(
            onDismiss = onDismiss,
            actions = {
                TextAction(stringResource(Res.string.done), onDismiss)
            },
            title = {
                Text(
                    text = stringResource(Res.string.menu_about),
                    style = FloplineType.titleMd,
                )
            },
        ) {
            // Shows the app name, a single space and DesktopPlatform.version joined into one line.
            Text(
                text = stringResource(Res.string.app_name) + " " + DesktopPlatform.version,
                style = FloplineType.bodyLg,
            )
        }
    }
}

// На macOS ярлыки через ⌘, на прочих платформах — через Ctrl.
private fun keys(mac: Boolean, key: Key, shift: Boolean = false) =
    KeyShortcut(
        key = key,
        ctrl = !mac,
        meta = mac,
        shift = shift,
    )
