/*
 * Converts the equity and pot-odds calculator states to and from a flat, line-based text form that
 * starts with a version header. The encoders write the header, then either key=value lines
 * (equity) or a single pipe-separated line (pot odds). The decoders check the header and rebuild
 * the state. They return null when the header is wrong or the player counts break the limits, and
 * also on any exception, which runCatching absorbs.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.PlayerInput
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.range.RangeTags

/**
 * Текстовый формат сохранения расчёта.
 *
 * Формат — построчно: ключ=значение, плоский.
 *
 *   equity-v1
 *   game=NLH
 *   board=Ah,Kh,7d,,                    (пусто = не выбрано; 5 слотов)
 *   dead=2c,2d
 *   player=MODE|карты|диапазон|флаги|имя|теги
 *   notes=...                           (экранировано, необязательно)
 */
object Persistence {
    const val EQUITY_KEY = "equity"
    const val POT_ODDS_KEY = "potOdds"

    /**
     * Decoders compare the first line against this exactly, so any other header makes them return
     * null.
     */
    private const val EQUITY_VERSION = "equity-v1"
    private const val POT_ODDS_VERSION = "potodds-v1"

    fun encodeEquity(s: EquityUiState): String = buildString {
        appendLine(EQUITY_VERSION)
        appendLine("game=${s.game.name}")
        // Empty board slots are written as empty strings, so a flop-only board gives "Ah,Kh,7d,,"
        // and parseSlots restores the two nulls.
        appendLine("board=${s.board.joinToString(",") { it?.toString() ?: "" }}")
        appendLine("dead=${s.dead.joinToString(",")}")
        s.players.forEach { p ->
            val flags = if (p.folded) "F" else ""
            // The fields are mode, cards, range, flags, name and tags, in that order, which
            // decodeEquity reads by position.
            appendLine(
                "player=${p.mode.name}|${p.cards.joinToString(",") { it?.toString() ?: "" }}|${p.range.toNotation()}|$flags|${p.name}|${p.tags.encode()}"
            )
        }
        if (s.notes.isNotEmpty()) appendLine("notes=${escape(s.notes)}")
    }

    /** Экранируем чтоб многострочная заметка влезла в "ключ=значение" на одной строке. */
    private fun escape(text: String) = text.replace("\\", "\\\\").replace("\n", "\\n")
    /**
     * A backslash before 'n' becomes a newline, and a backslash before any other character yields
     * that character, so a doubled backslash returns one; a lone trailing backslash is kept as is.
     */
    private fun unescape(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch == '\\' && i + 1 < text.length) {
                out.append(if (text[i + 1] == 'n') '\n' else text[i + 1])
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    fun decodeEquity(text: String): EquityUiState? = runCatching {
        // Dropping blank lines makes the trailing newline from appendLine harmless.
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.firstOrNull() != EQUITY_VERSION) return null
        // Only the first '=' splits a line, so values may themselves contain '='.
        val fields = lines.drop(1).map { line -> line.substringBefore('=') to line.substringAfter('=') }
        // single throws when a key is missing or repeated, and runCatching turns that into null.
        fun one(key: String) = fields.single { it.first == key }.second
        val game = GameType.valueOf(one("game"))
        val board = parseSlots(one("board"), 5)
        val dead = one("dead").split(',').filter { it.isNotEmpty() }.map { Card.parse(it) }
        // Ids are assigned from file order: 0, 1, 2 and so on.
        val players = fields.filter { it.first == "player" }.mapIndexed { i, (_, value) ->
            val parts = value.split('|', limit = 6)
            PlayerInput(
                id = i,
                mode = InputMode.valueOf(parts[0]),
                cards = parseSlots(parts[1], game.holeCards),
                range = HandRange.parse(parts[2]),
                folded = parts.getOrNull(3)?.contains('F') == true,
                name = parts.getOrNull(4).orEmpty(),
                tags = RangeTags.decode(parts.getOrNull(5)),
            )
        }
        if (players.size !in EquityUiState.MIN_PLAYERS..game.maxPlayers) return null
        // At least two players must still be in the hand for a loaded state to be accepted.
        if (players.count { !it.folded } < 2) return null
        val notes = fields.firstOrNull { it.first == "notes" }?.second?.let { unescape(it) }.orEmpty()
        EquityUiState(
            game = game,
            board = board,
            dead = dead.take(EquityUiState.MAX_DEAD),
            players = players,
            notes = notes,
        )
    }.getOrNull()

    fun encodePotOdds(s: PotOddsUiState): String = buildString {
        appendLine(POT_ODDS_VERSION)
        // Pot, call and equity are written as entered, and no trailing newline is added.
        append("${s.pot}|${s.toCall}|${s.equity}|${s.outs}|${s.cardsToCome}")
    }

    fun decodePotOdds(text: String): PotOddsUiState? = runCatching {
        val lines = text.lines()
        if (lines.firstOrNull() != POT_ODDS_VERSION) return null
        // If the second line is missing, indexing throws, and the result becomes null.
        val f = lines[1].split('|')
        PotOddsUiState(
            pot = f[0],
            toCall = f[1],
            equity = f[2],
            outs = f[3].toInt().coerceIn(0, PotOddsViewModel.MAX_OUTS),
            cardsToCome = f[4].toInt().coerceIn(1, 2),
        )
    }.getOrNull()

    /**
     * The result always has exactly size entries: "Ah,Kh" with size 5 becomes [Ah, Kh, null, null,
     * null], and entries past size are ignored.
     */
    private fun parseSlots(text: String, size: Int): List<Card?> {
        val list = text.split(',').map { if (it.isEmpty()) null else Card.parse(it) }
        return List(size) { list.getOrNull(it) }
    }
}
