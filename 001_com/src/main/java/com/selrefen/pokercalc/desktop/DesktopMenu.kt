/*
 * Builds the desktop window's menu bar and the About dialog, and turns each menu choice into a
 * command that the shared UI handles. Most items post an AppCommand through AppCommands.
 * Range-slot items post a RangeSlots.Request, zoom items call DesktopZoom directly, and the macOS
 * Window menu edits the passed WindowState. The DesktopPlatform check runs once per composition
 * and decides both the modifier key and which OS-specific items are built. The private shortcut
 * helper holds the Ctrl-versus-⌘ rule in one place, so a new shortcut should go through it unless
 * it must be identical on every OS.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.guide_start
import com.selrefen.pokercalc.resources.menu_about
import com.selrefen.pokercalc.resources.menu_copy_text
import com.selrefen.pokercalc.resources.menu_edit
import com.selrefen.pokercalc.resources.menu_exit
import com.selrefen.pokercalc.resources.menu_export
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
import com.selrefen.pokercalc.resources.undo
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.equity.RangeSlots
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop menu bar. It does **no work itself** — it only:
 *
 *   • changes [DesktopZoom],
 *   • calls [onAbout] / [onExit], and
 *   • forwards every other choice to the shared UI as an [AppCommand] via
 *     [AppCommands] (or a [RangeSlots.Request] via [RangeSlots]).
 *
 * Keys use `Ctrl` on non-macOS and `⌘` on macOS via `KeyShortcut(meta = …)`.
 */
@Composable
fun FrameWindowScope.DesktopMenuBar(
    state: WindowState,
    onAbout: () -> Unit,
    onExit: () -> Unit,
) {
    // This one flag drives every platform difference below: the shortcut modifier, the
    // Settings/Exit and About items, and whether the Window menu exists at all.
    val mac = DesktopPlatform.os == DesktopPlatform.Os.MAC
    MenuBar {
        Menu(stringResource(Res.string.menu_file)) {
            // On Windows or Linux shortcut(mac, Key.N) gives Ctrl+N, and on macOS it gives ⌘N.
            Item(stringResource(Res.string.menu_new_spot), shortcut = shortcut(mac, Key.N)) {
                AppCommands.send(AppCommand.NEW_SPOT)
            }
            Item(stringResource(Res.string.menu_save_spot), shortcut = shortcut(mac, Key.S)) {
                AppCommands.send(AppCommand.SAVE_SPOT)
            }
            Separator()
            // With shift = true this becomes Ctrl+Shift+C off macOS and ⇧⌘C on macOS.
            Item(stringResource(Res.string.menu_copy_text), shortcut = shortcut(mac, Key.C, shift = true)) {
                AppCommands.send(AppCommand.SHARE_TEXT)
            }
            Item(stringResource(Res.string.menu_save_image), shortcut = shortcut(mac, Key.E, shift = true)) {
                AppCommands.send(AppCommand.SHARE_IMAGE)
            }
            Separator()
            // Import and Export have no shortcut, so they can only be reached from the menu.
            Item(stringResource(Res.string.menu_import)) { AppCommands.send(AppCommand.IMPORT_LIBRARY) }
            Item(stringResource(Res.string.menu_export)) { AppCommands.send(AppCommand.EXPORT_LIBRARY) }
            // Settings and Exit appear in this File menu only off macOS.
            if (!mac) {
                Separator()
                // This block is built only when mac is false, so the helper always yields
                // Ctrl+Comma here.
                Item(stringResource(Res.string.tab_settings), shortcut = shortcut(mac, Key.Comma)) {
                    AppCommands.send(AppCommand.SHOW_SETTINGS)
                }
                Separator()
                // Exit hands the click straight to the caller's onExit and does not go through
                // AppCommands.
                Item(stringResource(Res.string.menu_exit), onClick = onExit)
            }
        }

        Menu(stringResource(Res.string.menu_edit)) {
            // Routes the app's own Undo.
            Item(stringResource(Res.string.undo), shortcut = shortcut(mac, Key.Z)) {
                AppCommands.send(AppCommand.UNDO)
            }
            Separator()
            // The 5 save/load range slots. Load is ⌥1–5 and save is ⇧⌥1–5.
            Menu(stringResource(Res.string.menu_range_slots)) {
                // The list is indexed by the 0-based slot number. For example, i = 2 picks
                // Key.Three, shows slot 3 in the label and sends Request(2, …). Keep the list and
                // both loop ranges the same length.
                val digits = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five)
                for (i in 0..4) {
                    val key = digits[i]
                    // This KeyShortcut is built directly rather than through shortcut(), so slot
                    // keys use Alt/⌥ with no Ctrl or ⌘ on every OS.
                    Item(
                        stringResource(Res.string.menu_slot_load, i + 1),
                        shortcut = KeyShortcut(key, alt = true),
                    ) { RangeSlots.send(RangeSlots.Request(i, save = false)) }
                }
                Separator()
                // This loop mirrors the load loop with shift added, so the submenu holds ten
                // items: five loads, a separator, then five saves.
                for (i in 0..4) {
                    val key = digits[i]
                    Item(
                        stringResource(Res.string.menu_slot_save, i + 1),
                        shortcut = KeyShortcut(key, alt = true, shift = true),
                    ) { RangeSlots.send(RangeSlots.Request(i, save = true)) }
                }
            }
        }

        Menu(stringResource(Res.string.menu_view)) {
            // Ctrl/⌘+1 and +2 here differ from the slot shortcuts only by modifier, since those
            // use Alt alone.
            Item(stringResource(Res.string.tab_calculator), shortcut = shortcut(mac, Key.One)) {
                AppCommands.send(AppCommand.SHOW_CALCULATOR)
            }
            Item(stringResource(Res.string.spots_title), shortcut = shortcut(mac, Key.Two)) {
                AppCommands.send(AppCommand.SHOW_SPOTS)
            }
            Separator()
            // Zoom in is bound to the Equals key with no shift.
            Item(stringResource(Res.string.menu_zoom_in), shortcut = shortcut(mac, Key.Equals)) {
                DesktopZoom.zoomIn()
            }
            Item(stringResource(Res.string.menu_zoom_out), shortcut = shortcut(mac, Key.Minus)) {
                DesktopZoom.zoomOut()
            }
            Item(stringResource(Res.string.menu_zoom_reset), shortcut = shortcut(mac, Key.Zero)) {
                DesktopZoom.reset()
            }
        }

        // Minimize / Zoom get a "Window" menu on macOS only.
        if (mac) {
            Menu(stringResource(Res.string.menu_window)) {
                Item(stringResource(Res.string.menu_minimize), shortcut = shortcut(mac, Key.M)) {
                    // This edits the window state owned by the caller directly, with no AppCommand
                    // involved.
                    state.isMinimized = true
                }
                Item(stringResource(Res.string.menu_zoom)) {
                    // The item toggles the placement: Maximized becomes Floating, and any other
                    // placement, Fullscreen included, becomes Maximized.
                    state.placement =
                        if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating
                        else WindowPlacement.Maximized
                }
            }
        }

        Menu(stringResource(Res.string.menu_help_title)) {
            // None of the Help items has a shortcut, and each one only sends its AppCommand.
            Item(stringResource(Res.string.menu_help)) { AppCommands.send(AppCommand.HELP) }
            Item(stringResource(Res.string.guide_start)) { AppCommands.send(AppCommand.GUIDE) }
            Separator()
            Item(stringResource(Res.string.settings_support)) { AppCommands.send(AppCommand.SUPPORT) }
            Item(stringResource(Res.string.privacy_policy)) { AppCommands.send(AppCommand.PRIVACY) }
            Item(stringResource(Res.string.terms_of_use)) { AppCommands.send(AppCommand.TERMS) }
            Item(stringResource(Res.string.rules_title)) { AppCommands.send(AppCommand.RULES) }
            // About appears in this Help menu only off macOS.
            if (!mac) {
                Separator()
                // Off macOS, About is wired to the caller's onAbout, just as Exit is wired to
                // onExit above.
                Item(stringResource(Res.string.menu_about), onClick = onAbout)
            }
        }
    }
}

/** The About box. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) = PokerTheme(false) {
    // Both the Done action and dismissing the dialog call the same onDismiss, so the caller
    // decides when the dialog closes.
    LedgerDialog(
        onDismiss = onDismiss,
        confirm = { TextAction(stringResource(Res.string.done), onDismiss) },
        title = { Text(stringResource(Res.string.menu_about)) },
    ) {
        // The app name is a literal string and does not come from a string resource, so it is not
        // localized.
        Text("PokerCalc")
    }
}

/** `Ctrl`/`⌘` + [key], optionally `+ shift`. */
private fun shortcut(mac: Boolean, key: Key, shift: Boolean = false) =
    KeyShortcut(key = key, ctrl = !mac, meta = mac, shift = shift)
