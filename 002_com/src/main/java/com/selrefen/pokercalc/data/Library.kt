package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.HandRange

/**
 * Переносимый формат библиотеки: диапазоны и сохранённые споты в одном
 * текстовом файле, построчно:
 * ```
 * flopline-library-v1
 * range<TAB>Название<TAB>AKs+,QQ+
 * spot<TAB>Название<TAB><снимок состояния>
 * ```
 * В полях экранируются перевод строки, табуляция и обратный слэш, поэтому
 * один элемент всегда умещается в одну строку. Заголовок допускает прежнее
 * имя (`pokercalc-library-v1`) ради совместимости со старыми файлами.
 */
object Library {
    const val HEADER = "flopline-library-v1"
    /** Старый заголовок — читаем, но больше не пишем. */
    const val LEGACY_HEADER = "pokercalc-library-v1"

    data class Content(val ranges: List<NamedRange>, val spots: List<SavedSpot>)

    /** Кодирует библиотеку в текст переносимого формата. */
    fun encode(ranges: List<NamedRange>, spots: List<SavedSpot>): String {
        val sb = StringBuilder()
        sb.append(HEADER).append('\n')
        for (r in ranges) sb.append("range\t").append(escape(r.name)).append('\t').append(escape(r.notation)).append('\n')
        for (s in spots) sb.append("spot\t").append(escape(s.name)).append('\t').append(escape(s.snapshot)).append('\n')
        return sb.toString()
    }

    /**
     * Разбирает файл. Вернёт null, если это не наш формат (иной заголовок).
     * Битые строки пропускаются, корректная часть файла всё равно читается.
     */
    fun decode(text: String): Content? {
        val lines = text.trim().lines()
        // Both the whole text and the first line are trimmed, so leading blank lines or CR before
        // the header don't reject the file.
        if (lines.firstOrNull()?.trim() !in setOf(HEADER, LEGACY_HEADER)) return null
        val ranges = mutableListOf<NamedRange>()
        val spots = mutableListOf<SavedSpot>()
        for (line in lines.drop(1)) {
            val parts = line.split('\t')
            // Exactly three fields are required; escaped tabs can't add more, so empty or foreign
            // lines are just skipped.
            if (parts.size != 3) continue
            val name = unescape(parts[1])
            val value = unescape(parts[2])
            when (parts[0]) {
                "range" -> if (runCatching { HandRange.parse(value) }.isSuccess) {
                    ranges.add(NamedRange(RangePresets.clean(name), value))
                }
                "spot" -> {
                    val spot = SavedSpot(name, value)
                    if (spot.state != null) spots.add(spot)
                }
            }
        }
        return Content(ranges, spots)
    }

    /**
     * Объединяет библиотеку с импортированной: импортированный диапазон
     * заменяет одноимённый прежний; импортированный спот добавляется, если
     * такого же ещё нет. Прежние элементы сохраняются.
     */
    fun merge(current: Content, imported: Content): Content {
        // Kept current ranges come first, then all imported ones.
        val ranges = current.ranges.filterNot { c -> imported.ranges.any { it.name == c.name } } + imported.ranges
        // Duplicates are found by equals; new spots go before existing ones.
        val spots = imported.spots.filterNot { current.spots.contains(it) } + current.spots
        return Content(ranges, spots)
    }

    /**
     * The backslash must be escaped first, or the backslashes added for newline and tab would be
     * doubled; "a<TAB>b" becomes "a\tb".
     */
    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t")

    private fun unescape(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            // A lone trailing backslash is kept literally; an unknown escape yields its second
            // character.
            if (s[i] == '\\' && i + 1 < s.length) {
                val c = s[i + 1]
                sb.append(when (c) { 'n' -> '\n'; 't' -> '\t'; else -> c }); i += 2
            } else { sb.append(s[i]); i += 1 }
        }
        return sb.toString()
    }
}
