package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.preset_3bet
import com.selrefen.pokercalc.resources.preset_broadway
import com.selrefen.pokercalc.resources.preset_btn
import com.selrefen.pokercalc.resources.preset_co
import com.selrefen.pokercalc.resources.preset_hj
import com.selrefen.pokercalc.resources.preset_pairs
import com.selrefen.pokercalc.resources.preset_premium
import com.selrefen.pokercalc.resources.preset_sb
import com.selrefen.pokercalc.resources.preset_utg
import org.jetbrains.compose.resources.StringResource

/**
 * Палитра быстрых диапазонов: встроенные пресеты и пользовательские диапазоны,
 * которые кодируются в одну строку для хранения.
 */
object RangePresets {
    /** Именованный пресет допуска. [name] — строковый ресурс подписи, [notation] — объединённая нотация диапазона. */
    data class Preset(val name: StringResource, val notation: String)

    /** Типовые открытия по позициям и несколько общих наборов рук. */
    val BUILT_IN = listOf(
        Preset(Res.string.preset_utg, "77+, ATs+, KTs+, QTs+, JTs, T9s, 98s, AJo+, KQo"),
        Preset(Res.string.preset_hj, "66+, A8s+, A5s-A4s, K9s+, Q9s+, J9s+, T9s, 98s, 87s, ATo+, KJo+, QJo"),
        Preset(Res.string.preset_co, "44+, A2s+, K8s+, Q9s+, J9s+, T8s+, 97s+, 87s, 76s, 65s, A9o+, KTo+, QTo+, JTo"),
        Preset(Res.string.preset_btn, BTN_OPEN),
        Preset(Res.string.preset_sb, "22+, A2s+, K5s+, Q7s+, J7s+, T7s+, 97s+, 86s+, 76s, 65s, 54s, A5o+, K9o+, Q9o+, J9o+, T9o"),
        Preset(Res.string.preset_3bet, "QQ+, AKs, AKo, A5s-A4s, KJs"),
        Preset(Res.string.preset_premium, "QQ+, AKs, AKo"),
        Preset(Res.string.preset_broadway, "TT+, ATs+, KTs+, QTs+, JTs, ATo+, KTo+, QTo+, JTo"),
        Preset(Res.string.preset_pairs, "22+"),
    )
    /**
     * Being const, this is inlined into BUILT_IN above. As a plain val it would still be null
     * while BUILT_IN is built, because object properties initialize in declaration order.
     */
    const val BTN_OPEN =
        "22+, A2s+, K4s+, Q6s+, J7s+, T7s+, 96s+, 86s+, 75s+, 64s+, 54s, A4o+, K9o+, Q9o+, J9o+, T9o"

    // Ключ хранения пользовательских диапазонов.
    const val USER_KEY = "userRanges"

    /** Превращает сохранённый список «Имя\tНотация» (по строке) в [NamedRange]. */
    fun decodeUser(text: String?): List<NamedRange> = (text ?: "").lines()
        .mapNotNull { line -> line.indexOf('\t').takeIf { it > 0 }?.let { NamedRange(line.substring(0, it), line.substring(it + 1)) } }

    /** Сохраняет список своих диапазонов в одну строку (в имени таб/перенос заменены пробелом — формат не ломается). */
    fun encodeUser(list: List<NamedRange>): String = list.joinToString("\n") { "${clean(it.name)}\t${it.notation}" }

    /**
     * Tab and newline are decodeUser's separators, so they become spaces. The name is then trimmed
     * and capped at 40 characters. A name that trims to empty is dropped on decode, which needs
     * its tab past index 0.
     */
    fun clean(name: String): String = name.replace('\t', ' ').replace('\n', ' ').trim().take(40)

    /**
     * A user range is filed in a folder by its name: "Folder/Name", nested as "A/B/Name". The
     * folder is everything before the last '/', or null for a name without one.
     */
    fun folderOf(name: String): String? = name.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }

    /** The name without its folder: "A/B/Name" gives "Name". */
    fun leafOf(name: String): String = name.substringAfterLast('/')

    /** The folders of [ranges], each once, in the order they first appear. */
    fun folders(ranges: List<NamedRange>): List<String> = ranges.mapNotNull { folderOf(it.name) }.distinct()
}
