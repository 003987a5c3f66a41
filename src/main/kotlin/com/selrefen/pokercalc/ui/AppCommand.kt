package com.selrefen.pokercalc.ui

/**
 * Actions that can be fired from anywhere in the app (screen buttons and keyboard
 * shortcuts alike) and are broadcast through [AppCommands.pending].
 */
enum class AppCommand {
    /**
     * Only one command is pending at a time; a new one overwrites any not yet taken.
     */
    NEW_SPOT, UNDO, SAVE_SPOT, SHARE_TEXT, SHARE_IMAGE,
    SHOW_CALCULATOR, SHOW_SPOTS, SHOW_SETTINGS,
    IMPORT_LIBRARY, EXPORT_LIBRARY,
    HELP, GUIDE, SUPPORT, PRIVACY, TERMS, RULES
}
