/*
 * Names each command AppCommands publishes one at a time; take clears a command only while it is
 * still pending.
 */
package com.selrefen.pokercalc.ui

/**
 * Команды приложения, доставляемые шиной [AppCommands].
 */
enum class AppCommand {
    NEW_SPOT,
    UNDO,
    SAVE_SPOT,
    SHARE_TEXT,
    SHARE_IMAGE,
    SHOW_CALCULATOR,
    SHOW_SPOTS,
    SHOW_SETTINGS,
    IMPORT_LIBRARY,
    EXPORT_LIBRARY,
    HELP,
    GUIDE,
    SUPPORT,
    PRIVACY,
    TERMS,
}
