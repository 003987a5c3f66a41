package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.Flops
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags
import kotlin.random.Random

/**
 * All pure state transitions of the equity screen. Functions take the previous state
 * and return the next one; anything that changes the deal bumps the revision.
 */
object EquityReducer {

    /** How many range steps a player's history keeps. */
    const val MAX_HISTORY = 6

    /** How many steps the guided tour has. */
    const val GUIDE_STEPS = 4

    fun setGame(state: EquityUiState, game: GameType): EquityUiState {
        // Picking the current game is a no-op, with no revision bump and the result kept.
        if (game == state.game) return state
        // Trim to the new table size, then drop folds if that broke the 2-active
        // minimum (a fold requires someone to still be in the hand).
        var players = state.players.take(game.maxPlayers)
        // If trimming left fewer than 2 active players, every fold is cleared rather than choosing
        // whom to unfold.
        if (players.count { !it.folded } < 2) {
            players = players.map { it.copy(folded = false) }
        }
        // Resize hole cards to the new game, keeping what fits.
        val resized = players.map { p ->
            p.copy(cards = List(game.holeCards) { idx -> p.cards.getOrNull(idx) })
        }
        return state.copy(
            game = game, players = resized, result = null, picker = null, rangeEditor = null,
            boardAnalysis = null, hitsFor = null,
        ).changed()
    }

    /** Open the card picker for [slot]. */
    fun openPicker(state: EquityUiState, slot: Slot): EquityUiState =
        state.copy(picker = slot)

    /**
     * Picker and guide moves are view state only, so they don't call changed() and don't bump the
     * revision.
     */
    fun closePicker(state: EquityUiState): EquityUiState = state.copy(picker = null)

    /** Place [card] into the open picker slot and move on to the next empty one.
     *  A card used elsewhere is ignored unless it already sits on that slot. */
    fun pick(state: EquityUiState, card: Card): EquityUiState {
        val open = state.picker ?: return state
        // Re-picking the card already on the open slot is allowed. It rewrites the same card and
        // moves the picker on.
        if (card in state.usedCards && state.cardAt(open) != card) return state
        val placed = place(state, open, card)
        // The next empty slot is looked up in the state after placing, so the slot just filled is
        // not chosen again.
        return placed.copy(picker = nextEmpty(placed, open)).changed()
    }

    /** Remove whatever sits on [slot] (picker state untouched). */
    fun clearSlot(state: EquityUiState, slot: Slot): EquityUiState =
        place(state, slot, null).changed()

    /** Put [card] on the first empty board slot, if there is one and the card is free. */
    fun dealToBoard(state: EquityUiState, card: Card): EquityUiState {
        val target = state.board.indexOfFirst { it == null }
        // With no empty board slot, or with the card already in use, nothing is placed.
        if (target < 0 || card in state.usedCards) return state
        return place(state, Slot.Board(target), card).changed()
    }

    /**
     * Toggle [card] from the cards toolbar:
     *  * a board card is taken off the board, the remaining known cards closing up;
     *  * a dead card is taken out of the dead pool;
     *  * a card held by a player is left alone;
     *  * a free card goes to the dead pool when [toDead] (while it has room), otherwise
     *    to the first empty board slot.
     * A blocked move is a no-op.
     */
    fun toggleCard(state: EquityUiState, card: Card, toDead: Boolean): EquityUiState = when {
        card in state.board -> {
            // Known cards close up in order. Example: toggling 7d off [Kh, null, 7d, 2c, null]
            // gives [Kh, 2c, null, null, null].
            val cards = state.board.filterNotNull() - card
            state.copy(board = cards + List(5 - cards.size) { null }, picker = null).changed()
        }
        card in state.dead -> state.copy(dead = state.dead - card, picker = null).changed()
        card in state.usedCards -> state // held by a player — not available
        else ->
            if (toDead) {
                // The dead pool holds at most 12 cards, the same cap enforced by place and
                // nextEmpty.
                if (state.dead.size >= EquityUiState.MAX_DEAD) state
                else state.copy(dead = state.dead + card, picker = null).changed()
            } else {
                val slot = state.board.indexOfFirst { it == null }
                if (slot < 0) state else place(state, Slot.Board(slot), card).copy(picker = null).changed()
            }
    }

    fun clearBoard(state: EquityUiState): EquityUiState =
        state.copy(board = List(5) { null }).changed()

    fun clearDead(state: EquityUiState): EquityUiState =
        if (state.dead.isEmpty()) state
        else state.copy(dead = emptyList(), picker = null).changed()

    fun addPlayer(state: EquityUiState): EquityUiState {
        if (state.players.size >= state.game.maxPlayers) return state
        // Ids continue from the highest one, so they stay unique after removals. An empty list
        // starts at 0.
        val nextId = (state.players.maxOfOrNull { it.id } ?: -1) + 1
        val player = PlayerInput(nextId, cards = List(state.game.holeCards) { null })
        return state.copy(
            players = state.players + player,
            result = null,
        ).changed()
    }

    /** A player may be removed down to the 2-active minimum: removing a non-folded one
     *  must leave at least 2 active, a folded one can always go. */
    fun canRemovePlayer(state: EquityUiState, index: Int): Boolean =
        state.players.size > 2 && index in state.players.indices &&
            (state.players[index].folded || state.activeCount > 2)

    fun removePlayer(state: EquityUiState, index: Int): EquityUiState {
        // Invalid or disallowed removals return the state untouched, with no revision bump.
        if (!canRemovePlayer(state, index)) return state
        val players = state.players.filterIndexed { i, _ -> i != index }
        return state.copy(
            players = players,
            result = null,
            picker = null,
            rangeEditor = null,
            boardAnalysis = null,
            hitsFor = null,
        ).changed()
    }

    /** Fold or un-fold a player. Folding below 2 active players is refused. */
    fun setFolded(state: EquityUiState, index: Int, folded: Boolean): EquityUiState {
        val player = state.players.getOrNull(index) ?: return state
        if (player.folded == folded) return state
        // Refuses any fold that would leave fewer than 2 active players. Un-folding is always
        // allowed.
        if (folded && state.activeCount <= 2) return state
        return state.updatePlayer(index) { it.copy(folded = folded) }.changed()
    }

    /** Rename a player; the name is sanitized by [cleanName]. */
    fun rename(state: EquityUiState, index: Int, name: String): EquityUiState =
        state.updatePlayer(index) { it.copy(name = cleanName(name)) }.changed()

    /** Store the deal notes, bounded to 2000 characters. */
    fun setNotes(state: EquityUiState, notes: String): EquityUiState {
        if (notes == state.notes) return state
        // The comparison uses the untrimmed input, and storing keeps only the first 2000
        // characters.
        return state.copy(notes = notes.take(2000)).changed()
    }

    /**
     * Deal random hole cards into the empty slots of every player whose input is
     * cards, from the deck minus everything already used. Players in RANGE mode are
     * left untouched, and a card is never duplicated with the board, dead cards or
     * another player's hand.
     */
    fun dealRandomHands(state: EquityUiState, random: Random): EquityUiState {
        val used = state.usedCards.toHashSet()
        // Only cards free of the board, dead pool and every hand are dealt, so no card is
        // duplicated.
        val deck = Card.ALL.filter { it !in used }.shuffled(random).toMutableList()
        var dealt = false
        val players = state.players.map { p ->
            if (state.effectiveMode(p) != InputMode.CARDS || p.cards.none { it == null }) return@map p
            p.copy(cards = p.cards.map { card ->
                if (card != null) card else deck.removeLastOrNull()?.also { dealt = true }
            })
        }
        // Nothing was dealt (every card player was full, or the deck was empty), so return the
        // same state and leave the revision unbumped.
        if (!dealt) return state
        return state.copy(players = players, picker = null).changed()
    }

    /**
     * Deal random hole cards into the empty slots of player [index] alone, from the deck minus
     * everything already used. Like [dealRandomHands], a player in RANGE mode is left untouched.
     */
    fun dealRandomHand(state: EquityUiState, index: Int, random: Random): EquityUiState {
        val player = state.players.getOrNull(index) ?: return state
        if (state.effectiveMode(player) != InputMode.CARDS) return state
        val deck = Card.ALL.filter { it !in state.usedCards }.shuffled(random).toMutableList()
        var dealt = false
        val cards = player.cards.map { card ->
            if (card != null) card else deck.removeLastOrNull()?.also { dealt = true }
        }
        if (!dealt) return state
        return state.updatePlayer(index) { it.copy(cards = cards) }.copy(picker = null).changed()
    }

    /**
     * Put a random free card on the slot the picker has open, then move on to the next empty
     * one, as a pick would. No open slot or no free card: unchanged.
     */
    fun dealIntoPicker(state: EquityUiState, random: Random): EquityUiState {
        if (state.picker == null) return state
        val free = Card.ALL.filter { it !in state.usedCards }
        if (free.isEmpty()) return state
        return pick(state, free.random(random))
    }

    /**
     * Fill every unknown card: the empty hole slots of the card players (as [dealRandomHands])
     * and then every empty board slot, all from the cards free of everything else.
     */
    fun fillUnknown(state: EquityUiState, random: Random): EquityUiState {
        val dealt = dealRandomHands(state, random)
        val free = Card.ALL.filter { it !in dealt.usedCards }.shuffled(random).toMutableList()
        val board = dealt.board.map { it ?: free.removeLastOrNull() }
        if (board == dealt.board) return dealt
        return dealt.copy(board = board, picker = null).changed()
    }

    /**
     * Deal random board cards from the cards free of everything else:
     *  - empty board → a 3-card flop matching [texture] (the two remaining slots stay
     *    unknown);
     *  - otherwise → one random card on the first empty board slot.
     * Returns the state unchanged when no valid deal is found.
     */
    fun dealRandomBoard(state: EquityUiState, texture: FlopTexture, random: Random): EquityUiState {
        val free = Card.ALL.filter { it !in state.usedCards }
        // The texture only applies to an empty board. Once any board card is known, one random
        // free card is dealt instead.
        if (state.knownBoardCount == 0) {
            if (free.size < 3) return state
            // Rejection sampling, bounded at 20,000 draws.
            repeat(20_000) {
                // Each draw reshuffles all free cards and takes 3. If a texture can't be reached
                // from the free cards, all 20,000 draws miss and the state comes back unchanged.
                val flop = free.shuffled(random).take(3)
                if (matches(flop, texture)) {
                    return state.copy(
                        board = flop + listOf(null, null),
                        picker = null,
                    ).changed()
                }
            }
            return state
        }
        val slot = state.board.indexOfFirst { it == null }
        if (slot < 0 || free.isEmpty()) return state
        // Any free card can be drawn, and it fills the first empty slot.
        return place(state, Slot.Board(slot), free.random(random))
            .copy(picker = null).changed()
    }

    /**
     * Deal a random flop from [subset], uniform over its flops that are free of the
     * used cards. Only from an empty board; a no-op when no such flop exists.
     */
    fun dealRandomFlop(state: EquityUiState, subset: FlopSubset, random: Random): EquityUiState {
        if (state.knownBoardCount != 0) return state
        val used = CardBits.of(state.usedCards)
        // A flop is free only when its card mask shares no bit with the used cards.
        val free = subset.flops().filter { Flops.mask(it) and used == 0L }
        if (free.isEmpty()) return state
        val flop = Flops.cards(free[random.nextInt(free.size)])
        // The cards from Flops come in a fixed order. Shuffling them gives the three board slots a
        // random order.
        return state.copy(board = flop.shuffled(random) + listOf(null, null), picker = null).changed()
    }

    /** Does the 3-card [flop] fall in the [texture] band? [FlopTexture.ANY] matches everything. */
    fun matches(flop: List<Card>, texture: FlopTexture): Boolean {
        val ranks = flop.map { it.rank }
        val suits = flop.map { it.suit }.distinct().size
        return when (texture) {
            FlopTexture.ANY -> true
            // The bands overlap at their edges. Rank 8 passes both BROADWAY and MIDDLE, and ranks
            // 4 and 5 pass both MIDDLE and LOW.
            FlopTexture.BROADWAY -> ranks.all { it >= 8 }
            FlopTexture.MIDDLE -> ranks.all { it in 4..8 }
            FlopTexture.LOW -> ranks.all { it <= 5 }
            // Exactly two distinct ranks, so a trips flop (one distinct rank) is not PAIRED.
            FlopTexture.PAIRED -> ranks.distinct().size == 2
            FlopTexture.MONOTONE -> suits == 1
            FlopTexture.TWO_TONE -> suits == 2
            FlopTexture.RAINBOW -> suits == 3
        }
    }

    /** Replace the `|` separator and line breaks with spaces, trim, bound the length. */
    fun cleanName(name: String): String =
        name.replace('|', ' ').replace('\n', ' ').trim().take(24)

    /** Clear all cards of a player's hand. */
    fun clearHand(state: EquityUiState, index: Int): EquityUiState =
        state.updatePlayer(index) { p -> p.copy(cards = List(p.cards.size) { null }) }.changed()

    /** Switch a player between card and range input. */
    fun setMode(state: EquityUiState, index: Int, mode: InputMode): EquityUiState =
        state.updatePlayer(index) { it.copy(mode = mode) }.changed()

    /**
     * Apply a range chosen in the editor: enters RANGE mode. [tags] is the authoring
     * metadata attached to it; callers pass null to keep the player's existing tags.
     */
    fun setRange(
        state: EquityUiState,
        index: Int,
        range: HandRange,
        tags: RangeTags? = null,
    ): EquityUiState =
        state.updatePlayer(index) { it.copy(mode = InputMode.RANGE, range = range, tags = tags ?: it.tags) }
            .copy(rangeEditor = null, boardAnalysis = null)
            .changed()

    /**
     * Commit [range] as the player's new range. The previous range is recorded (board
     * stamp + previous range + previous tags) so it can be restored; the history keeps
     * the last [MAX_HISTORY] steps.
     */
    fun keepRange(
        state: EquityUiState,
        index: Int,
        range: HandRange,
        tags: RangeTags,
    ): EquityUiState {
        val player = state.players.getOrNull(index) ?: return state
        // Committing the same range and tags adds no history step, so duplicates don't push older
        // steps out.
        if (player.range == range && player.tags == tags) return state
        // The step is stamped with the number of known board cards at the time of the commit.
        val step = RangeStep(
            state.knownBoardCount,
            player.range,
            player.tags,
        )
        // Committing also switches the player to RANGE mode. Once past MAX_HISTORY, the oldest
        // steps drop first.
        return state.updatePlayer(index) {
            it.copy(
                mode = InputMode.RANGE,
                range = range,
                tags = tags,
                history = (it.history + step).takeLast(MAX_HISTORY),
            )
        }.copy(boardAnalysis = null).changed()
    }

    /**
     * Restore the player's range and tags to recorded [step]; that step and the ones
     * after it are dropped from the history. No-op on an unknown step.
     */
    fun restoreRangeStep(state: EquityUiState, index: Int, step: Int): EquityUiState {
        val player = state.players.getOrNull(index) ?: return state
        val target = player.history.getOrNull(step) ?: return state
        return state.updatePlayer(index) {
            it.copy(
                range = target.range,
                tags = target.tags,
                history = it.history.take(step),
            )
        }.changed()
    }

    /**
     * Apply a range while the editor stays open: like [setRange] but the editor is not
     * closed and no history step is recorded.
     */
    fun setRangeLive(
        state: EquityUiState,
        index: Int,
        range: HandRange,
        tags: RangeTags,
    ): EquityUiState {
        val player = state.players.getOrNull(index) ?: return state
        // This is a no-op only when the player is already in RANGE mode. With the same range and
        // tags, it still switches a CARDS player over.
        if (player.range == range && player.tags == tags && player.mode == InputMode.RANGE) return state
        return state.updatePlayer(index) {
            it.copy(mode = InputMode.RANGE, range = range, tags = tags)
        }.changed()
    }

    /** Empty the board, the dead cards and all hands (game unchanged), back to 2 players. */
    fun clearAll(state: EquityUiState): EquityUiState {
        // Fresh players get ids 0 and 1, so addPlayer continues from 2.
        val players = List(2) { PlayerInput(it, cards = List(state.game.holeCards) { null }) }
        return state.copy(
            board = List(5) { null },
            dead = emptyList(),
            players = players,
            result = null,
            picker = null,
            rangeEditor = null,
            boardAnalysis = null,
            hitsFor = null,
            // Notes are per-deal, like everything else here.
            notes = "",
            guideStep = null,
        ).changed()
    }

    /**
     * Carry the deal inputs — game, board, dead cards, players and notes — from [from]
     * onto [state], renumbering the players in order.
     */
    fun restoreInputs(state: EquityUiState, from: EquityUiState): EquityUiState {
        // Ids are renumbered 0..n-1 in list order, so they stay unique and addPlayer's max+1
        // follows on from n.
        val players = from.players.mapIndexed { i, p -> p.copy(id = i) }
        return state.copy(
            game = from.game, board = from.board, dead = from.dead, players = players,
            result = null, picker = null, rangeEditor = null, boardAnalysis = null,
            notes = from.notes,
            hitsFor = null,
            guideStep = null,
        ).changed()
    }

    /** Write [card] (or clear with null) into [slot]. */
    private fun place(state: EquityUiState, slot: Slot, card: Card?): EquityUiState = when (slot) {
        is Slot.Board -> state.copy(board = state.board.toMutableList().apply { set(slot.index, card) })
        is Slot.Hole -> state.updatePlayer(slot.player) { p ->
            p.copy(cards = p.cards.toMutableList().apply { set(slot.index, card) })
        }
        is Slot.Dead -> {
            val dead = state.dead.toMutableList()
            if (card == null) {
                // Removing a dead card shifts the later ones down one index.
                if (slot.index in dead.indices) dead.removeAt(slot.index)
            } else if (slot.index in dead.indices) {
                dead[slot.index] = card
            } else if (dead.size < EquityUiState.MAX_DEAD) {
                dead.add(card)
            }
            state.copy(dead = dead)
        }
    }

    /** Scripted hand for the guided tour — replaces the deal so the tour starts clean. */
    fun startGuide(state: EquityUiState, yourName: String): EquityUiState {
        val flop = listOf(
            Card.parse("Kh"),
            Card.parse("7d"),
            Card.parse("2c"),
            null,
            null,
        )
        val you = PlayerInput(
            id = 0,
            cards = listOf(Card.parse("As"), Card.parse("Ks")),
            name = yourName,
        )
        val btnRange = "22+, A2s+, K4s+, Q6s+, J7s+, T7s+, 96s+, 86s+, 75s+, 64s+, " +
            "54s, A4o+, K9o+, Q9o+, J9o+, T9o"
        val btn = PlayerInput(
            id = 1,
            mode = InputMode.RANGE,
            cards = List(2) { null },
            range = HandRange.parse(btnRange),
            name = "BTN",
        )
        // The game is forced to HOLDEM because the scripted hand and range are two-card holdings.
        return state.copy(
            game = GameType.HOLDEM,
            board = flop,
            dead = emptyList(),
            players = listOf(you, btn),
            result = null,
            picker = null,
            rangeEditor = null,
            boardAnalysis = null,
            notes = "",
            hitsFor = null,
            calculating = false,
            guideStep = 0,
            spotsOpen = false,
        ).changed()
    }

    /** Advance the guided tour; stepping past the last step ends it. */
    fun advanceGuide(state: EquityUiState): EquityUiState {
        // Outside a guide there is nothing to advance.
        val step = state.guideStep ?: return state
        val next = step + 1
        // With GUIDE_STEPS = 4, step 3 advances to null, which ends the tour.
        return state.copy(guideStep = if (next < GUIDE_STEPS) next else null)
    }

    fun endGuide(state: EquityUiState): EquityUiState = state.copy(guideStep = null)

    /**
     * Apply a store-capture scene. The scene replaces the surface configuration — the
     * open panels, the spots strip, the bench tab and the focused player — and clears
     * the busy indicator and the guide. Player indices out of range are dropped.
     */
    fun applyStoreScene(state: EquityUiState, scene: StoreScene): EquityUiState =
        state.copy(
            // Every surface config is replaced, not OR-ed in: a scene that hides a
            // surface hides what was open before.
            picker = null,
            rangeEditor = scene.rangeEditor?.takeIf { it in state.players.indices },
            boardAnalysis = scene.boardAnalysis?.takeIf { it in state.players.indices },
            nextCardOpen = scene.nextCard,
            distributionOpen = scene.distribution,
            spotsOpen = scene.spots,
            benchTab = scene.bench ?: when {
                // When both flags are set and no bench tab is given, NEXT_CARD wins over GRAPH.
                scene.nextCard -> BenchTab.NEXT_CARD
                scene.distribution -> BenchTab.GRAPH
                else -> state.benchTab
            },
            focusedPlayer = scene.focus?.takeIf { it in state.players.indices } ?: state.focusedPlayer,
            calculating = false,
            guideStep = null,
            storeMode = true,
        )

    /**
     * The search wraps around and skips the starting slot. Example: from board slot 3 it checks 4,
     * then 0, 1, 2.
     */
    private fun nextEmpty(state: EquityUiState, from: Slot): Slot? = when (from) {
        is Slot.Board -> ((from.index + 1 until 5) + (0 until from.index))
            .firstOrNull { state.board[it] == null }?.let(Slot::Board)
        is Slot.Hole -> {
            // Hole slots search only the same player's hand and never move to another player.
            val cards = state.players[from.player].cards
            ((from.index + 1 until cards.size) + (0 until from.index))
                .firstOrNull { cards[it] == null }?.let { Slot.Hole(from.player, it) }
        }
        // Dead cards are an append pool: picking continues with a fresh slot after
        // the ones already set, and stops once the pool is full.
        is Slot.Dead ->
            if (state.dead.size < EquityUiState.MAX_DEAD) Slot.Dead(state.dead.size) else null
    }

    /**
     * For an index outside players, the list is returned with the same elements.
     */
    private fun EquityUiState.updatePlayer(
        index: Int,
        f: (PlayerInput) -> PlayerInput,
    ): EquityUiState =
        copy(players = players.mapIndexed { i, p -> if (i == index) f(p) else p })

    /** Any deal edit clears the error and pending cards and bumps the revision. */
    private fun EquityUiState.changed(): EquityUiState =
        copy(error = null, nextCards = null, revision = revision + 1)
}
