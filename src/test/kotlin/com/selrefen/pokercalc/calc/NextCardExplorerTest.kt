/*
 * Tests NextCardExplorer.analyze, which deals each unseen card as the next board card and reports
 * every player's equity after it. request builds an AA-against-KK Hold'em spot on the given board,
 * with the queen of spades dead.
 */
package com.selrefen.pokercalc.calc

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.parseCards
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test

class NextCardExplorerTest {
    private fun request(board: String) = EquityRequest(
        GameType.HOLDEM,
        listOf(PlayerHand.Cards(parseCards("AsAh")), PlayerHand.Cards(parseCards("KdKc"))),
        board = parseCards(board),
        dead = parseCards("Qs"),
    )

    @Test
    fun everyRiverCardGetsItsEquities() = runBlocking {
        // A rainbow turn with no straight or flush to come: only the two kings left save KK.
        val outcomes = NextCardExplorer().analyze(request("7d6c2h3s"))
        val blocked = parseCards("AsAh KdKc 7d6c2h3s Qs")
        // The outcomes cover the 43 cards outside both hands, the four board cards and the dead
        // card, in Card.ALL order.
        assertEquals(Card.ALL.filter { it !in blocked }, outcomes.map { it.card })
        for (o in outcomes) {
            val kingWins = o.card == Card.parse("Kh") || o.card == Card.parse("Ks")
            // Each equities list holds one value per player in request order, so listOf(0.0, 1.0)
            // means KK takes the whole pot on that card.
            assertEquals(if (kingWins) listOf(0.0, 1.0) else listOf(1.0, 0.0), o.equities, o.card.toString())
        }
    }

    @Test
    fun onlyAFlopOrATurnHasANextCard() {
        // A five-card board has no next card, so analyze throws IllegalArgumentException.
        // runBlocking sits inside the lambda so that assertThrows sees the exception.
        assertThrows<IllegalArgumentException> { runBlocking { NextCardExplorer().analyze(request("7d6c2h3s9s")) } }
    }
}
