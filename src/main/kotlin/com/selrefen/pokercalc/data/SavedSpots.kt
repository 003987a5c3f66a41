package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.InputMode

/** Two separately stored lists of spots:
 *  – [RECENT_KEY] automatically kept previous calculations (at most [MAX_RECENT]);
 *  – [SAVED_KEY] spots the user chose to keep. */
object SavedSpots {
    const val SAVED_KEY = "savedSpots"
    const val RECENT_KEY = "recentSpots"
    const val MAX_RECENT = 15
    /**
     * Names must not contain either separator, or decode splits them wrongly. A snapshot may
     * contain FIELD, since decode splits at the first FIELD only.
     */
    private const val RECORD = '\u001e' // between entries
    private const val FIELD = '\u001f'  // between name and snapshot

    fun encode(list: List<SavedSpot>): String =
        list.joinToString(RECORD.toString()) { "${it.name}$FIELD${it.snapshot}" }

    /**
     * Null or empty text gives an empty list: the single blank record has no FIELD and is dropped.
     * Entries whose snapshot yields no state are also dropped.
     */
    fun decode(text: String?): List<SavedSpot> =
        (text ?: "").split(RECORD).mapNotNull { rec ->
            val i = rec.indexOf(FIELD)
            if (i < 0) null
            else SavedSpot(rec.substring(0, i), rec.substring(i + 1)).takeIf { it.state != null }
        }

    /** True when the state holds any user input: board or dead cards, player cards or a range. */
    fun isMeaningful(s: EquityUiState): Boolean {
        // A range counts only while the player is in RANGE mode, so a range kept in cards mode
        // doesn't make the spot meaningful.
        return s.board.any { it != null } || s.dead.isNotEmpty() ||
            s.players.any { p ->
                p.cards.any { it != null } || (s.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty())
            }
    }

    /** Short human-readable label for a spot. */
    fun summary(s: EquityUiState): String {
        val hands = s.players.joinToString(" vs ") { p ->
            when {
                s.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty() -> {
                    val n = p.range.toNotation()
                    // Keeps the label at most 24 characters: 23 plus the ellipsis.
                    if (n.length > 24) "${n.take(23)}…" else n
                }
                // A player with no cards entered shows as "??".
                p.cards.all { it == null } -> "??"
                else -> p.cards.joinToString("") { it?.toString() ?: "?" }
            }
        }
        val board = s.board.filterNotNull().joinToString("")
        val game = when (s.game) {
            GameType.HOLDEM -> ""
            GameType.OMAHA -> "PLO · "
            GameType.OMAHA5 -> "PLO5 · "
            GameType.OMAHA6 -> "PLO6 · "
        }
        return game + hands + if (board.isNotEmpty()) " · $board" else ""
    }
}
