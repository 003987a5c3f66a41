package com.selrefen.pokercalc.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

/**
 * The desktop app's language choice. Applying a language:
 *
 * - `Locale.setDefault(...)` changes the process default locale, and
 * - `current` publishes the chosen tag so observers can react to the change.
 *
 * The stored tag is validated against [supported]; anything else falls back
 * to the system language.
 */
object DesktopLanguage {

    const val KEY = "desktopLanguage"

    /** (language tag, native name). */
    val supported: List<Pair<String, String>> = listOf(
        "en" to "English",
        "de" to "Deutsch",
        "es" to "Español",
        "fr" to "Français",
        "pt-BR" to "Português (Brasil)",
        "ru" to "Русский",
    )

    /** The default locale as it was when this object was initialized. */
    private val systemLocale: Locale = Locale.getDefault()

    /** Null = follow the system language. */
    private val _current = MutableStateFlow<String?>(null)
    val current: StateFlow<String?> = _current

    /** Applies the persisted choice. */
    fun load() {
        val stored = DesktopPlatform.store.getString(KEY)
        // The empty string that pick(null) stores, and any unknown tag, match no supported entry,
        // so both fall back to the system language.
        apply(stored.takeIf { tag -> supported.any { it.first == tag } })
    }

    /** Persists and applies a choice immediately; null follows the system. */
    fun pick(tag: String?) {
        // The store holds strings, so null is written as an empty string, which load later treats
        // as unsupported.
        DesktopPlatform.store.putString(KEY, tag.orEmpty())
        apply(tag)
    }

    private fun apply(tag: String?) {
        // Uses the locale captured at init, so following the system undoes an earlier pick.
        val locale = tag?.let { Locale.forLanguageTag(it) } ?: systemLocale
        // The default is set before publishing, so observers already see the new locale.
        Locale.setDefault(locale)
        _current.value = tag
    }
}
