package com.selrefen.pokercalc.ui.theme

/** User-selectable theme. Persisted by its [name]. */
enum class ThemeMode {
    SYSTEM, LIGHT, DARK;

    companion object {
        const val KEY = "themeMode"

        /**
         * Null or unknown stored names fall back to SYSTEM, so renaming an entry resets saved
         * choices.
         */
        fun parse(value: String?): ThemeMode =
            entries.firstOrNull { it.name == value } ?: SYSTEM
    }
}
