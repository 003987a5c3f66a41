/*
 * Every function here builds a new EquityUiState from the old one with copy and never mutates its
 * input. Any step that alters the hand itself ends in changed(), which clears error and equity and
 * raises revision by one. A change can therefore be detected by comparing revisions. Card
 * placement always goes through place(), which dispatches on the kind of Slot and uses
 * updatePlayer for hole cards. pick() then calls nextEmpty() to move the open picker along.
 * Picker, guide and scene functions touch only UI fields and skip changed(), so they leave
 * revision as it is.
 */
package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags
import kotlin.random.Random

/**
 * Все переходы состояния калькулятора — чистые функции.
 */
object EquityReducer {

    /**
     * Returning the same instance when the game is unchanged skips changed(), so revision does not
     * rise.
     */
    fun setGame(state: EquityUiState, game: GameType): EquityUiState {
        if (game == state.game) return state
        val n = game.holeCards
        // Players beyond the new game's maxPlayers are dropped from the end of the list, so the
        // earliest seats survive.
        var players = state.players.take(game.maxPlayers)
        // Если после обрезки активных игроков меньше двух, снимаем все фолды.
        if (players.count { !it.folded } < 2) players = players.map { it.copy(folded = false) }
        // Each hand is resized to the new holeCards count by position: the first n cards are kept
        // and missing slots are padded with null. For example, going from 4 to 2 keeps the first
        // two cards, and going from 2 to 4 adds two empty slots.
        players = players.map { p -> p.copy(cards = List(n) { p.cards.getOrNull(it) }) }
        return state.copy(
            game = game, players = players, result = null, picker = null, rangeEditor = null,
        ).changed()
    }

    /**
     * Opening or closing the picker is pure navigation and does not count as a change to the hand.
     */
    fun openPicker(state: EquityUiState, slot: Slot) = state.copy(picker = slot)

    fun closePicker(state: EquityUiState) = state.copy(picker = null)

    /** Размещает карту в активный слот и автоматически идёт к следующему пустому. */
    fun pick(state: EquityUiState, card: Card): EquityUiState {
        // With no open picker there is nowhere to put the card, so pick is a no-op.
        val slot = state.picker ?: return state
        // A card already on the table is refused, unless it is the very card in this slot, so
        // re-picking the same card still advances the picker.
        if (card in state.usedCards && state.cardAt(slot) != card) return state
        val placed = place(state, slot, card)
        // nextEmpty runs on the state after placement so the slot just filled is not offered
        // again; a null result closes the picker.
        val next = nextEmpty(placed, slot)
        return placed.copy(picker = next).changed()
    }

    fun clearSlot(state: EquityUiState, slot: Slot): EquityUiState =
        place(state, slot, null).changed()

    fun dealToBoard(state: EquityUiState, card: Card): EquityUiState {
        // The card goes to the leftmost empty board slot; -1 means all five slots are filled.
        val idx = state.board.indexOfFirst { it == null }
        if (idx < 0 || card in state.usedCards) return state
        return place(state, Slot.Board(idx), card).changed()
    }

    /**
     * Unlike clearDead, this always raises revision, even when the board is already empty.
     */
    fun clearBoard(state: EquityUiState) =
        state.copy(board = List(5) { null }).changed()

    fun clearDead(state: EquityUiState) =
        if (state.dead.isEmpty()) state else state.copy(dead = emptyList(), picker = null).changed()

    fun addPlayer(state: EquityUiState): EquityUiState {
        if (state.players.size >= state.game.maxPlayers) return state
        // The new id is one above the current maximum, so ids stay unique even with gaps. For
        // example, ids 0, 1, 3 give 4, and an empty list gives 0.
        val nextId = (state.players.maxOfOrNull { it.id } ?: -1) + 1
        val n = state.game.holeCards
        return state.copy(
            players = state.players + PlayerInput(id = nextId, cards = List(n) { null }),
            result = null,
        ).changed()
    }

    /** Удалить игрока: минимум 2 остаётся, и удалить можно только сфолдившего или не последнего активного. */
    fun canRemovePlayer(state: EquityUiState, index: Int): Boolean =
        state.players.size > 2 && index in state.players.indices &&
            (state.players[index].folded || state.activeCount > 2)

    /**
     * Players after the removed index shift down by one. The index-based fields rangeEditor,
     * boardAnalysis and suggestedIndex are therefore reset rather than left pointing at the wrong
     * player. With three players, two active and one folded, only the folded one passes
     * canRemovePlayer.
     */
    fun removePlayer(state: EquityUiState, index: Int): EquityUiState {
        if (!canRemovePlayer(state, index)) return state
        val players = state.players.filterIndexed { i, _ -> i != index }
        return state.copy(
            players = players, result = null, picker = null, rangeEditor = null,
            boardAnalysis = null, suggestedIndex = null,
        ).changed()
    }

    /** Сфолдить/вернуть игрока. */
    fun setFolded(state: EquityUiState, index: Int, folded: Boolean): EquityUiState {
        // An out-of-range index is a no-op.
        val target = state.players.getOrNull(index) ?: return state
        if (target.folded == folded) return state
        // Блокируем фолд, если после него останется < 2 активных.
        if (folded && state.activeCount <= 2) return state
        return updatePlayer(state, index) { it.copy(folded = folded) }.changed()
    }

    /**
     * Unlike setNotes, rename raises revision even when the cleaned name is unchanged.
     */
    fun rename(state: EquityUiState, index: Int, name: String): EquityUiState =
        updatePlayer(state, index) { it.copy(name = cleanName(name)) }.changed()

    /** Заметки к раскладу, не длиннее 2000 символов. */
    fun setNotes(state: EquityUiState, notes: String): EquityUiState =
        if (notes == state.notes) state else state.copy(notes = notes.take(2_000)).changed()

    /**
     * Раздать случайные руки всем игрокам в режиме «На руке» (оставшиеся слоты).
     */
    fun dealRandomHands(state: EquityUiState, random: Random): EquityUiState {
        // The deck excludes every card already on the table and is shuffled with the given Random,
        // so a seeded Random reproduces the same deal.
        val used = state.usedCards.toMutableSet()
        val deck = Card.ALL.filter { it !in used }.shuffled(random).toMutableList()
        // The any flag records whether at least one card was dealt. When the deck runs out,
        // removeLastOrNull gives null and the slot stays empty.
        var any = false
        // Only players whose effective mode is CARDS and who have an empty slot are touched, and
        // cards already set are kept.
        val players = state.players.map { p ->
            if (state.effectiveMode(p) != InputMode.CARDS || p.cards.none { it == null }) p
            else p.copy(cards = p.cards.map { c ->
                if (c != null) c else deck.removeLastOrNull()?.also { any = true }
            })
        }
        // If no card was dealt, the original state comes back unchanged and revision does not
        // rise.
        return if (any) state.copy(players = players, picker = null).changed() else state
    }

    /**
     * Раздать случайный борд: при пустом борде — это флоп с выбранной текстурой,
     * иначе — одна следующая карта.
     */
    fun dealRandomBoard(state: EquityUiState, texture: FlopTexture, random: Random): EquityUiState {
        // The deck is rebuilt here from all cards not in use, so it is never empty while free
        // cards remain.
        val deck = Card.ALL.filter { it !in state.usedCards }
        if (state.knownBoardCount == 0) {
            if (deck.size < 3) return state
            // This uses rejection sampling: up to 20,000 random three-card draws are tried. If
            // none fits the texture, the state is returned untouched without an error.
            repeat(20_000) {
                val flop = deck.shuffled(random).take(3)
                if (matches(flop, texture)) {
                    // The flop fills board slots 0 to 2, and the last two slots stay null.
                    return state.copy(board = flop + listOf(null, null), picker = null).changed()
                }
            }
            return state
        }
        // When some board is already known, one uniformly random free card goes into the first
        // empty slot.
        val idx = state.board.indexOfFirst { it == null }
        if (idx < 0 || deck.isEmpty()) return state
        return place(state, Slot.Board(idx), deck.random(random)).copy(picker = null).changed()
    }

    /** Соответствует ли флоп выбранной текстуре. */
    fun matches(flop: List<Card>, texture: FlopTexture): Boolean {
        // The rank bands overlap. A flop whose ranks all lie in 4..5 matches both MIDDLE and LOW,
        // and rank 8 counts for both BROADWAY and MIDDLE.
        val ranks = flop.map { it.rank }
        // Suits are counted as distinct values among the three cards: 1 means MONOTONE, 2 means
        // TWO_TONE and 3 means RAINBOW.
        val suits = flop.map { it.suit }.distinct().size
        return when (texture) {
            FlopTexture.ANY -> true
            FlopTexture.BROADWAY -> ranks.all { it >= 8 }
            FlopTexture.MIDDLE -> ranks.all { it in 4..8 }
            FlopTexture.LOW -> ranks.all { it <= 5 }
            // Exactly two distinct ranks are required, so trips (one distinct rank) do not count
            // as PAIRED.
            FlopTexture.PAIRED -> ranks.distinct().size == 2
            FlopTexture.MONOTONE -> suits == 1
            FlopTexture.TWO_TONE -> suits == 2
            FlopTexture.RAINBOW -> suits == 3
        }
    }

    /**
     * Имя игрока без разделителей '|' и переводов строк, обрезанное до 24 символов.
     */
    fun cleanName(name: String): String =
        name.replace('|', ' ').replace('\n', ' ').trim().take(24)

    // --- Handlers ---

    fun clearHand(state: EquityUiState, index: Int): EquityUiState =
        updatePlayer(state, index) { it.copy(cards = List(it.cards.size) { null }) }.changed()

    /**
     * Only the mode switches; cards, range and tags stay on the player, so switching back restores
     * them.
     */
    fun setMode(state: EquityUiState, index: Int, mode: InputMode): EquityUiState =
        updatePlayer(state, index) { it.copy(mode = mode) }.changed()

    /**
     * Установить диапазон игроку (режим RANGE); теги заменяются, только если переданы.
     * Редактор диапазона и анализ борда закрываются.
     */
    fun setRange(
        state: EquityUiState, index: Int, range: HandRange, tags: RangeTags? = null,
    ): EquityUiState =
        updatePlayer(state, index) { it.copy(mode = InputMode.RANGE, range = range, tags = tags ?: it.tags) }
            .copy(rangeEditor = null, boardAnalysis = null)
            .changed()

    /**
     * The hand is reset to two empty players with ids 0 and 1 in the current game, while
     * guideFinished and spots keep their values.
     */
    fun clearAll(state: EquityUiState): EquityUiState =
        state.copy(
            board = List(5) { null },
            dead = emptyList(),
            players = List(2) { i -> PlayerInput(id = i, cards = List(state.game.holeCards) { null }) },
            result = null,
            picker = null,
            rangeEditor = null,
            boardAnalysis = null,
            notes = "",
            suggestedIndex = null,
            guideStep = null, // сброс расклада сбрасывает и тур
        ).changed()

    /** Восстановить ввод из ранее сохранённого состояния. */
    fun restoreInputs(state: EquityUiState, from: EquityUiState): EquityUiState =
        state.copy(
            game = from.game,
            board = from.board,
            dead = from.dead,
            players = from.players.mapIndexed { i, p -> p.copy(id = i) },
            result = null,
            picker = null,
            rangeEditor = null,
            boardAnalysis = null,
            notes = from.notes,
            suggestedIndex = null,
            guideStep = null,
        ).changed()

    // --- Обучающий тур ---

    /** Сколько шагов у обучающего тура. */
    const val GUIDE_STEPS = 4

    /**
     * Запускает обучающий тур: кладёт на стол пример — флоп Kh-7d-2c,
     * у игрока AsKs, у BTN диапазон.
     */
    fun startGuide(state: EquityUiState, yourName: String): EquityUiState {
        // The tour replaces the whole hand with a fixed Holdem example and sets guideStep to 0. It
        // calls changed() so the new hand is treated as an edit.
        val holdem = GameType.HOLDEM
        return state.copy(
            game = holdem,
            players = listOf(
                PlayerInput(
                    id = 0,
                    cards = listOf(Card.parse("As"), Card.parse("Ks")),
                    name = yourName,
                ),
                PlayerInput(
                    id = 1, mode = InputMode.RANGE, cards = List(2) { null },
                    range = HandRange.parse(
                        "22+, A2s+, K4s+, Q6s+, J7s+, T7s+, 96s+, 86s+, 75s+, 64s+, 54s, " +
                            "A4o+, K9o+, Q9o+, J9o+, T9o",
                    ),
                    name = "BTN",
                ),
            ),
            board = listOf(Card.parse("Kh"), Card.parse("7d"), Card.parse("2c"), null, null),
            dead = emptyList(), result = null, picker = null, rangeEditor = null, boardAnalysis = null,
            notes = "", suggestedIndex = null,
            guideFinished = false, guideStep = 0, spots = false,
        ).changed()
    }

    /** Следующий совет; после последнего тур закрывается сам. */
    fun advanceGuide(state: EquityUiState): EquityUiState {
        // When no tour is running, advancing does nothing.
        val step = state.guideStep ?: return state
        val next = step + 1
        // With four steps the valid values are 0 to 3. Advancing from 3 gives 4, which becomes
        // null and ends the tour; the hand is not touched, so changed() is not called.
        return state.copy(guideStep = if (next < GUIDE_STEPS) next else null)
    }

    /** Пропустить тур целиком. */
    fun endGuide(state: EquityUiState): EquityUiState = state.copy(guideStep = null)

    /**
     * Применить сцену [StoreScene] к состоянию.
     */
    fun applyStoreScene(state: EquityUiState, scene: StoreScene): EquityUiState =
        state.copy(
            picker = null,
            rangeEditor = scene.rangeEditor?.takeIf { it in state.players.indices },
            boardAnalysis = scene.boardAnalysis?.takeIf { it in state.players.indices },
            nextCard = scene.nextCard,
            distribution = scene.distribution,
            guideFinished = false, guideStep = null,
            spots = scene.spots, sceneLoaded = true,
        )

    // --- helpers ---

    /** Первый следующий пустой слот (по кругу), или null если дальше некуда. */
    private fun nextEmpty(state: EquityUiState, from: Slot): Slot? = when (from) {
        is Slot.Board -> {
            // The board order wraps around and skips the current slot: starting from index 2 it
            // checks 3, 4, 0, 1.
            val order = (from.index + 1 until 5) + (0 until from.index)
            order.firstOrNull { state.board[it] == null }?.let { Slot.Board(it) }
        }
        is Slot.Hole -> {
            // The search stays within the same player's hand and never moves on to another player.
            val cards = state.players[from.player].cards
            val order = (from.index + 1 until cards.size) + (0 until from.index)
            order.firstOrNull { cards[it] == null }?.let { Slot.Hole(from.player, it) }
        }
        // Мёртвые: следующий пустой по порядку добавления; дальше лимита — стоп.
        is Slot.Dead -> if (state.dead.size < 12) Slot.Dead(state.dead.size) else null
    }

    /**
     * place neither checks for duplicate cards nor calls changed(); callers do both.
     */
    private fun place(state: EquityUiState, slot: Slot, card: Card?): EquityUiState = when (slot) {
        is Slot.Board -> state.copy(board = state.board.toMutableList().apply { this[slot.index] = card })
        is Slot.Hole -> updatePlayer(state, slot.player) { p ->
            p.copy(cards = p.cards.toMutableList().apply { this[slot.index] = card })
        }
        is Slot.Dead -> {
            // null — снять (только реально стоящую); карта — заменить уже стоящую
            // или добавить в конец, если мёртвых меньше 12.
            val list = state.dead.toMutableList()
            // For dead cards, a null removes the card at the index and shifts later ones down. A
            // card at an existing index replaces it. A card at any other index is appended at the
            // end, so for dead [Ah, Kd], Dead(5) with Qc lands at index 2. Once 12 cards are
            // present, the list is left unchanged.
            when {
                card == null -> if (slot.index in list.indices) list.removeAt(slot.index)
                slot.index in list.indices -> list[slot.index] = card
                list.size < 12 -> list.add(card)
            }
            state.copy(dead = list)
        }
    }

    /**
     * An out-of-range index leaves the players untouched, yet callers such as rename still call
     * changed(), so revision rises.
     */
    private fun updatePlayer(
        state: EquityUiState,
        index: Int,
        f: (PlayerInput) -> PlayerInput,
    ): EquityUiState =
        state.copy(players = state.players.mapIndexed { i, p -> if (i == index) f(p) else p })

    /** Любое изменение расклада сбрасывает ошибку и увеличивает ревизию. */
    private fun EquityUiState.changed(): EquityUiState = copy(
        error = null,
        equity = null,
        revision = revision + 1,
    )
}
