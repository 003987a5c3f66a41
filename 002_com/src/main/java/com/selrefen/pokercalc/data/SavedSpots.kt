package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.PlayerInput

/**
 * Сохранение спотов (имя + снимок) с кодировкой списка в строку.
 *
 * Два списка: [SAVED_KEY] — именованные сохранённые, [RECENT_KEY] — последние (не более [MAX_RECENT]).
 * [isMeaningful] отсекает почти-пустые состояния.
 */
object SavedSpots {
    const val SAVED_KEY = "savedSpots"
    const val RECENT_KEY = "recentSpots"
    const val MAX_RECENT = 15

    private const val RECORD = '\u001E'
    private const val FIELD = '\u001F'

    fun encode(list: List<SavedSpot>): String = list.joinToString(RECORD.toString()) { it.name + FIELD + it.snapshot }

    /**
     * Null or empty text splits into one empty record with no field separator, so it yields an
     * empty list.
     */
    fun decode(text: String?): List<SavedSpot> = (text ?: "").split(RECORD).mapNotNull { rec ->
        val i = rec.indexOf(FIELD).takeIf { it >= 0 } ?: return@mapNotNull null
        // The record is split at the first field separator only. A spot whose snapshot no longer
        // decodes is dropped.
        SavedSpot(rec.substring(0, i), rec.substring(i + 1)).takeIf { it.state != null }
    }

    /**
     * Есть ли в состоянии что-то осмысленное: карта на столе, мёртвые карты, игрок с картами
     * или непустой диапазон. Пустое состояние (все `??`, пустой борд) → false.
     */
    fun isMeaningful(s: EquityUiState): Boolean {
        if (s.board.any { it != null } || s.dead.isNotEmpty()) return true
        // A range counts only while the player's effective mode is RANGE; one kept in card mode is
        // ignored.
        return s.players.any { p -> p.cards.any { it != null } || (s.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty()) }
    }

    /** Человекочитаемая строка спота по состоянию. */
    fun summary(s: EquityUiState): String {
        val hands = s.players.joinToString(" vs ") { p ->
            when {
                // Long notation is cut to 24 characters: 23 plus the ellipsis.
                s.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty() -> p.range.toNotation().let { if (it.length > 24) it.take(23) + "…" else it }
                p.cards.all { it == null } -> "??"
                else -> p.cards.joinToString("") { it?.toString() ?: "?" }
            }
        }
        val board = s.board.filterNotNull().joinToString("")
        val g = when (s.game) { GameType.HOLDEM -> ""; GameType.OMAHA -> "PLO · "; GameType.OMAHA5 -> "PLO5 · "; GameType.OMAHA6 -> "PLO6 · " }
        return g + hands + if (board.isNotEmpty()) " · $board" else ""
    }
}
