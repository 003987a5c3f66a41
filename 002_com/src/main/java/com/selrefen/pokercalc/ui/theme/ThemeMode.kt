/*
 * Lists the theme choices and turns a stored name back into one.
 */
package com.selrefen.pokercalc.ui.theme

enum class ThemeMode {
    SYSTEM, LIGHT, DARK;

    companion object {
        const val KEY = "themeMode"
        /**
         * A null or unmatched name gives SYSTEM, and matching is case-sensitive.
         */
        fun parse(value: String?): ThemeMode = entries.firstOrNull { it.name == value } ?: SYSTEM
    }
}
