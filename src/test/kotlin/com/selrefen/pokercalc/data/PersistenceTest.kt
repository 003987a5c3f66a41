/*
 * Tests the text snapshots that Persistence makes of the equity and pot odds screens. Round trips
 * are checked by encoding again and by comparing chosen fields. Each rejection case changes a good
 * snapshot in one place and expects decode to return null rather than a partial state.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.InputMode
import com.selrefen.pokercalc.ui.equity.PlayerInput
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PersistenceTest {
    private fun cards(vararg c: String?) = c.map { it?.let(Card::parse) }

    /**
     * The spot covers the awkward cases: gaps in the board, a player with one card, a folded
     * player, a range player, a name, and notes with a newline and a backslash.
     */
    private val spot = EquityUiState(
        board = cards("Ah", null, "7d", null, null),
        dead = listOf(Card.parse("2c")),
        players = listOf(
            PlayerInput(0, cards = cards("Kh", "Kd"), name = "Hero"),
            PlayerInput(1, mode = InputMode.RANGE, cards = cards(null, null), range = HandRange.parse("QQ+, AKs")),
            PlayerInput(2, cards = cards("9s", null), folded = true),
        ),
        notes = "line one\nback\\slash",
    )

    @Test
    fun equitySnapshotRoundTrips() {
        val text = Persistence.encodeEquity(spot)
        val back = Persistence.decodeEquity(text)!!
        // Encoding the decoded state gives back the same text, so nothing is lost or reordered.
        assertEquals(text, Persistence.encodeEquity(back))
        assertEquals(spot.board, back.board)
        assertEquals(spot.players.map { it.cards }, back.players.map { it.cards })
        assertEquals(spot.players.map { it.folded to it.name }, back.players.map { it.folded to it.name })
        // Ranges are compared by their notation.
        assertEquals(spot.players[1].range.toNotation(), back.players[1].range.toNotation())
        assertEquals(spot.notes, back.notes)
    }

    @Test
    fun equitySnapshotRejectsWhatCannotBeRestored() {
        val good = Persistence.encodeEquity(spot)
        // Each variant breaks one rule: an unknown version, an unknown game, no game line, an
        // unreadable dead card, too few live players, and too many seats.
        listOf(
            good.replace("equity-v1", "equity-v2"),
            good.replace("game=HOLDEM", "game=STUD"),
            good.replace("game=HOLDEM\n", ""),
            good.replace("dead=2c", "dead=2x"),
            // Two folded players leave only one in the hand.
            good.replace("player=CARDS|Kh,Kd||", "player=CARDS|Kh,Kd||F"),
            // More players than the game seats.
            good + "player=CARDS|,||||\n".repeat(GameType.HOLDEM.maxPlayers),
        ).forEach { assertNull(Persistence.decodeEquity(it), it) }
    }

    @Test
    fun potOddsRoundTripsAndRejects() {
        // Pot, call and equity are kept as the text typed; outs and cards to come are numbers.
        val s = PotOddsUiState(pot = "120", toCall = "40", equity = "33", outs = 8, cardsToCome = 1)
        assertEquals(s, Persistence.decodePotOdds(Persistence.encodePotOdds(s)))
        // Outs and cards to come are kept in range.
        assertEquals(PotOddsUiState(outs = 21, cardsToCome = 2), Persistence.decodePotOdds("potodds-v1\n100|50||99|7"))
        // Too few fields gives null.
        assertNull(Persistence.decodePotOdds("potodds-v1\n100|50|"))
        // A non-numeric outs field gives null rather than a default.
        assertNull(Persistence.decodePotOdds("potodds-v1\n100|50||x|1"))
        // The pot odds decoder refuses the equity header.
        assertNull(Persistence.decodePotOdds("equity-v1\n100|50||9|1"))
    }
}
