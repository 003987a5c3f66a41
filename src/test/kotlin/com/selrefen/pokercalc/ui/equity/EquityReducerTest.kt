/*
 * Tests the equity screen's pure reducer functions and the view model's undo history, with no UI
 * involved. Each test builds an EquityUiState, passes it through a sequence of EquityReducer calls
 * and checks the players, board, dead cards or analysis fields that come out. Several tests use
 * assertSame to confirm that a refused change returns the very same state instance rather than an
 * equal copy. Random deals take a seeded Random, so the dealt cards are the same on every run.
 */
package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.GameType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

/** The rules the calculator's jobs rest on. */
class EquityReducerTest {

    @Test
    fun undoKeepsTheLastFiftyStepsAndNoMore() {
        // Debounce is set to zero so that each setNotes call becomes an undo step straight away.
        val vm = EquityViewModel(InMemoryStore(), debounceMillis = 0)
        // This makes sixty changes, n0 to n59. The history keeps fifty of them, so fifty undos
        // walk back from n59 to n9, and n0 to n8 can no longer be reached.
        repeat(60) { vm.setNotes("n$it") }
        repeat(50) { vm.undo() }
        assertEquals("n9", vm.state.value.notes)
        // Once the fifty steps are used up, canUndo turns false.
        assertFalse(vm.state.value.canUndo)
        // Undoing with an empty history is a no-op and leaves the notes at n9.
        vm.undo()
        assertEquals("n9", vm.state.value.notes)
    }

    @Test
    fun atLeastTwoPlayersStayUnfolded() {
        val two = EquityUiState()
        // The default state seats two players. Folding one would leave a single active player, so
        // the call is refused and the same instance comes back.
        assertSame(two, EquityReducer.setFolded(two, 0, true))
        assertFalse(EquityReducer.canRemovePlayer(two, 0))
        // The third seat is what allows one player to fold.
        val three = EquityReducer.addPlayer(two)
        val folded = EquityReducer.setFolded(three, 0, true)
        assertTrue(folded.players[0].folded)
        // With seat 0 already folded, folding seat 1 would leave only seat 2 active, so the same
        // instance is returned.
        assertSame(folded, EquityReducer.setFolded(folded, 1, true))
        // A folded player can always go; an active one only above two active.
        assertTrue(EquityReducer.canRemovePlayer(folded, 0))
        // Seat 1 is active, and only two players are active (seats 1 and 2), so it cannot be
        // removed.
        assertFalse(EquityReducer.canRemovePlayer(folded, 1))
    }

    @Test
    fun eachGameHasItsPlayerLimitAndHoleCards() {
        var s = EquityUiState()
        // Twelve additions go past the Hold'em limit, and addPlayer stops at maxPlayers.
        repeat(12) { s = EquityReducer.addPlayer(s) }
        assertEquals(GameType.HOLDEM.maxPlayers, s.players.size)
        // Switching the game trims the seats to the Omaha 6 limit and gives every seat six
        // hole-card slots.
        s = EquityReducer.setGame(s, GameType.OMAHA6)
        assertEquals(GameType.OMAHA6.maxPlayers, s.players.size)
        assertTrue(s.players.all { it.cards.size == 6 })
        // At the player limit, addPlayer returns the state unchanged as the same instance.
        assertSame(s, EquityReducer.addPlayer(s))
    }

    @Test
    fun aSeatThatIsGoneTakesItsBoardAnalysisWithIt() {
        // addPlayer on the default state gives three seats, so boardAnalysis = 2 points at the
        // third seat.
        var s = EquityReducer.addPlayer(EquityUiState()).copy(boardAnalysis = 2)
        // A third player added after Clear all does not reopen the analysis of the old third.
        s = EquityReducer.addPlayer(EquityReducer.clearAll(s))
        // The seat that index 2 pointed to was removed by clearAll, so the newly added third seat
        // starts with no analysis.
        assertNull(s.boardAnalysis)
        repeat(8) { s = EquityReducer.addPlayer(s) }
        // Index 9 lies past the seats Omaha 6 keeps, so setGame clears both boardAnalysis and
        // hitsFor when it trims the players.
        s = EquityReducer.setGame(s.copy(boardAnalysis = 9, hitsFor = 9), GameType.OMAHA6)
        assertNull(s.boardAnalysis)
        assertNull(s.hitsFor)
    }

    @Test
    fun deadCardsStopAtTwelve() {
        var s = EquityUiState()
        // Thirteen distinct cards are marked dead. Only the first twelve are accepted and the
        // thirteenth is ignored.
        Card.ALL.take(13).forEach { s = EquityReducer.toggleCard(s, it, toDead = true) }
        assertEquals(EquityUiState.MAX_DEAD, s.dead.size)
        // Toggling a dead card takes it out again.
        s = EquityReducer.toggleCard(s, Card.ALL[0], toDead = true)
        // Card.ALL[0] was one of the twelve accepted cards, so toggling it again removes it and
        // leaves eleven.
        assertEquals(11, s.dead.size)
    }

    @Test
    fun aRandomFlopFollowsTheTextureThenOneCardComesPerStreet() {
        // The board starts empty, so a MONOTONE texture deals three cards of one suit. The turn
        // slot, index 3, stays empty.
        val flop = EquityReducer.dealRandomBoard(EquityUiState(), FlopTexture.MONOTONE, Random(7))
        val cards = flop.board.filterNotNull()
        assertEquals(3, cards.size)
        assertEquals(1, cards.map { it.suit }.distinct().size)
        assertNull(flop.board[3])
        // The flop is already known, so this call deals only the turn. The PAIRED texture has no
        // effect here, and the first three cards stay as they were.
        val turn = EquityReducer.dealRandomBoard(flop, FlopTexture.PAIRED, Random(7))
        assertEquals(cards, turn.board.take(3))
        assertEquals(4, turn.knownBoardCount)
        // A flop matches PAIRED when it holds exactly one pair. Trips, as the next line shows, do
        // not match.
        assertTrue(EquityReducer.matches(listOf(Card.parse("Kh"), Card.parse("Kd"), Card.parse("2c")), FlopTexture.PAIRED))
        assertFalse(EquityReducer.matches(listOf(Card.parse("Kh"), Card.parse("Kd"), Card.parse("Kc")), FlopTexture.PAIRED))
    }

    @Test
    fun randomHandsFillOnlyEmptySlotsOfCardPlayers() {
        // The picker is opened on seat 0's first hole slot and As is picked into it.
        var s = EquityReducer.openPicker(EquityUiState(), Slot.Hole(0, 0))
        s = EquityReducer.pick(s, Card.parse("As"))
        // Seat 1 switches to range input, so dealRandomHands must leave its card slots alone.
        s = EquityReducer.setMode(s, 1, InputMode.RANGE)
        val dealt = EquityReducer.dealRandomHands(s, Random(3))
        // The card entered by hand stays. Only seat 0's empty second slot receives a random card.
        assertEquals(Card.parse("As"), dealt.players[0].cards[0])
        assertTrue(dealt.players[0].cards[1] != null)
        // The range player's slots remain null.
        assertEquals(listOf<Card?>(null, null), dealt.players[1].cards)
        // Nothing left to deal: the same state comes back.
        assertSame(dealt, EquityReducer.dealRandomHands(dealt, Random(3)))
        // One seat alone, and every unknown card at once, never repeat a card.
        val all = EquityReducer.fillUnknown(EquityReducer.setMode(dealt, 1, InputMode.CARDS), Random(3))
        // This joins all five board slots with every seat's hole slots. The checks then require no
        // nulls and no duplicates, meaning the list size equals the size of its set.
        val used = all.board + all.players.flatMap { it.cards }
        assertTrue(used.none { it == null })
        assertEquals(used.size, used.toSet().size)
    }
}
