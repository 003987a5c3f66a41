package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.calc.NextCardOutcome
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.SavedSpot
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.EquityDistribution
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.PlayerHand

/**
 * Screen state for the equity calculator. By default it has two players, each with two empty hole
 * slots, and five empty board slots; null marks a card not yet chosen.
 */
data class EquityUiState(
    val game: GameType = GameType.HOLDEM,
    val board: List<Card?> = List(5) { null },
    val dead: List<Card> = emptyList(),
    val players: List<PlayerInput> = List(2) { PlayerInput(it, cards = List(2) { null }) },
    val result: EquityResult? = null,
    val calculating: Boolean = false,
    val elapsedMillis: Long? = null,
    val error: EquityError? = null,
    val picker: Slot? = null,
    val rangeEditor: Int? = null,
    val boardAnalysis: Int? = null,
    val nextCardOpen: Boolean = false,
    val nextCards: List<NextCardOutcome>? = null,
    val nextCardLoading: Boolean = false,
    val nextCardPlayer: Int = 0,
    val canUndo: Boolean = false,
    val notes: String = "",
    val showOdds: Boolean = false,
    val subrangeNames: List<String> = List(3) { "" },
    val customCategories: List<CustomCategory> = emptyList(),
    val handRanking: HandRanking = HandRanking.DEFAULT,
    val distributionOpen: Boolean = false,
    val hitsFor: Int? = null,
    val introOpen: Boolean = false,
    val guideStep: Int? = null,
    val spotsOpen: Boolean = false,
    val savedSpots: List<SavedSpot> = emptyList(),
    val recentSpots: List<SavedSpot> = emptyList(),
    val userRanges: List<NamedRange> = emptyList(),
    val storeMode: Boolean = false,
    val focusedPlayer: Int = 0,
    val benchTab: BenchTab = BenchTab.ON_BOARD,
    val flopSubset: FlopSubset = FlopSubset.ALL,
    // Номер ревизии состояния.
    val revision: Int = 0
) {
    val usedCards: Set<Card>
        get() = buildSet {
            addAll(board.filterNotNull())
            addAll(dead)
            // Only players whose effective mode is CARDS block cards, so hole cards left behind by
            // a player in range mode stay free in the picker.
            for (player in players) if (effectiveMode(player) == InputMode.CARDS) {
                addAll(player.cards.filterNotNull())
            }
        }

    val activeCount: Int get() = players.count { !it.folded }
    val knownBoardCount: Int get() = board.count { it != null }
    val knownBoard: List<Card> get() = board.filterNotNull()
    // The next-card outcomes need a complete flop or turn; with 1 or 2 board cards the block is
    // shown but not available.
    val nextCardAvailable: Boolean get() = knownBoardCount in 3..4
    val nextCardShown: Boolean get() = knownBoardCount in 1..4

    /** Активная вкладка блока. На широких экранах вместо «На борде» открывается «Следующая карта». */
    fun benchTabFor(wide: Boolean): BenchTab = if (wide && benchTab == BenchTab.ON_BOARD)
        BenchTab.NEXT_CARD else benchTab

    /** Режим ввода с учётом ограничения Omaha (там только точные карманные). */
    fun effectiveMode(player: PlayerInput): InputMode =
        if (game.isOmaha) InputMode.CARDS else player.mode

    /** Занятые карты, кроме тех, что держит игрок [player] в режиме «карты». */
    fun usedCardsExcept(player: Int): Set<Card> = buildSet {
        // Unlike usedCards, this leaves out the given player's own hole cards, so that player can
        // still pick or swap them.
        addAll(board.filterNotNull())
        addAll(dead)
        for ((index, p) in players.withIndex()) {
            if (index != player && effectiveMode(p) == InputMode.CARDS) {
                addAll(p.cards.filterNotNull())
            }
        }
    }

    /** Индекс выбранного игрока, ограниченный границами списка игроков. */
    val focused: Int get() = focusedPlayer.coerceIn(0, players.lastIndex)

    // Board slots are indexed directly and must be in range; hole and dead slots out of range give
    // null.
    fun cardAt(slot: Slot): Card? = when (slot) {
        is Slot.Board -> board[slot.index]
        is Slot.Hole -> players.getOrNull(slot.player)?.cards?.getOrNull(slot.index)
        is Slot.Dead -> dead.getOrNull(slot.index)
    }

    fun handOf(p: PlayerInput): PlayerHand = when {
        // An empty range in range mode is sent as a random hand, not as an empty range.
        effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty ->
            PlayerHand.Range(p.range)
        effectiveMode(p) == InputMode.RANGE -> PlayerHand.RANDOM
        else -> PlayerHand.Cards(p.cards.filterNotNull())
    }

    /** Расчётный запрос из текущего состояния экрана. */
    fun toRequest(): EquityRequest = EquityRequest(
        game = game,
        players = players.map { handOf(it) },
        board = board.filterNotNull(),
        dead = dead,
        // Индексы сфолженных игроков
        folded = players.indices.filter { players[it].folded }.toSet()
    )

    val isBlank: Boolean
        get() = board.all { it == null } && dead.isEmpty() &&
            players.all { it.folded || handOf(it) == PlayerHand.RANDOM }

    /**
     * Кнопка «Попадания» доступна только в Hold'em — до флопа, на флопе и на тёрне, — если у
     * игрока задан непустой диапазон или хотя бы одна карманная карта.
     */
    fun hitsAvailable(player: PlayerInput): Boolean {
        // Allowed counts are 0, 3 and 4 (preflop, flop, turn), so the river and partial flops are
        // excluded.
        if (game != GameType.HOLDEM || knownBoardCount !in listOf<Int>(0, 3, 4)) return false
        return if (effectiveMode(player) == InputMode.RANGE) {
            !player.range.isEmpty
        } else {
            player.cards.any { it != null }
        }
    }

    /**
     * Распределения эквити по игрокам: пары (индекс игрока, распределение) для несфолженных
     * игроков, у которых в текущем результате есть разбивка диапазона. Пустой список, если
     * результата нет или он посчитан для другого числа игроков.
     */
    fun distributions(): List<Pair<Int, EquityDistribution>> {
        // A result computed for a different number of players is dropped, because its per-player
        // indices would no longer line up with the players list.
        val shown = result?.takeIf { it.players.size == players.size } ?: return emptyList()
        return players.indices.mapNotNull { index ->
            if (players[index].folded) return@mapNotNull null
            val breakdown = shown.ranges.getOrNull(index) ?: return@mapNotNull null
            // Players whose breakdown yields no distribution are left out, so the list can be
            // shorter than the active player count.
            breakdown.let(EquityDistribution::of)?.let { index to it }
        }
    }

    /**
     * Можно ли открыть для игрока анализ борда: борд пуст или на нём не меньше трёх карт,
     * а игрок задан непустым диапазоном.
     */
    fun boardAnalysisAvailable(player: PlayerInput): Boolean =
        (knownBoardCount >= 3 || knownBoardCount == 0) &&
            effectiveMode(player) == InputMode.RANGE &&
            !player.range.isEmpty

    /**
     * The seats for the random deal menu: index, name, and the hand when nothing is left to deal
     * to it (every hole card set, or a range).
     */
    val seats: List<Seat>
        get() = players.mapIndexed { i, p ->
            Seat(i, p.name, p.cards.filterNotNull().takeIf { effectiveMode(p) != InputMode.CARDS || it.size == p.cards.size })
        }

    /** One seat of [seats]. */
    data class Seat(val seat: Int, val name: String, val fixedDeal: List<Card>?)

    companion object {
        const val MIN_PLAYERS = 2
        const val MAX_PLAYERS = 10
        const val MAX_DEAD = 12
    }
}
