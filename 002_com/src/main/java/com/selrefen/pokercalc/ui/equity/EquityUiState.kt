package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.calc.NextCardOutcome
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.SavedSpot
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.EquityDistribution
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.PlayerHand

/**
 * Whole state of equity calculations screen
 *
 * @property game type of calculating game: [GameType]
 * @property board list of cards on the board: Flop — 3, Turn — 4, River — 5,
 * unknown slots are null.
 *
 * @property dead cards marked as dead
 * @property players list of players entered: [PlayerInput]
 * @property result calculating result: [EquityResult]
 * @property calculating `true` while calculating is in progress
 *
 * @property error calculation error
 * @property picker open card picker: on what slot, or `null` if is closed
 * @property rangeEditor open range grid for a player: player index, or
 * `null` if is closed
 *
 * @property boardAnalysis open board analysis dialog: player index, or `null` if is
 * closed.
 *
 * @property nextCardOpen open a dialog of next cards
 * @property nextCards next card outcomes, or `null` if not calculated
 *
 * @property nextCardLoading is next card analysis in progress
 * @property nextCardPlayer index of analysed player
 *
 * @property canUndo whether the last change can be undone
 *
 * @property notes user notes to the situation
 *
 * @property showOdds show odds mode: fractions instead of percentages.
 *
 * @property subrangeNames names of subranges
 */
data class EquityUiState(
    val game: GameType = GameType.HOLDEM,
    val board: List<Card?> = List(5) { null },
    val dead: List<Card> = emptyList(),
    val players: List<PlayerInput> = List(MIN_PLAYERS) { PlayerInput(seat = it, cards = List(2) { null }) },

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
    val handRanking: HandRanking = HandRanking.DEFAULT,

    val distributionOpen: Boolean = false,
    val hitsFor: Int? = null,
    val introOpen: Boolean = false,
    val guideStep: Int? = null,

    val spotsOpen: Boolean = false,
    val savedSpots: List<SavedSpot> = emptyList(),
    val recentSpots: List<SavedSpot> = emptyList(),
    val userRanges: List<NamedRange> = emptyList(),

    /** Store mode flag. */
    val storeMode: Boolean = false,

    /** Revision counter of the state. */
    val revision: Int = 0,
) {
    // Omaha always takes exact cards, so a stored range mode is ignored there but kept on the
    // player.
    fun effectiveMode(player: PlayerInput): InputMode =
        if (game.isOmaha) InputMode.CARDS else player.mode

    /**
     * All used cards
     *
     * (board, dead, and cards of players in cards input mode).
     */
    val usedCards: Set<Card>
        get() = buildSet {
            board.filterNotNull().forEach(::add)
            addAll(dead)
            players.forEach { player ->
                if (effectiveMode(player) == InputMode.CARDS) {
                    // Cards left on a player in range mode are not counted, so they never block
                    // the picker.
                    addAll(player.cards.filterNotNull())
                }
            }
        }

    /**
     * Used cards as seen by [player]
     *
     * (board, dead cards and other players cards).
     * Player's own cards are not counted.
     */
    fun usedCardsExcept(player: Int): Set<Card> = buildSet {
        board.filterNotNull().forEach(::add)
        addAll(dead)
        // The asking player's own cards are skipped so they can be re-picked without showing as
        // taken.
        players.forEachIndexed { index, other ->
            if (index != player && effectiveMode(other) == InputMode.CARDS) {
                addAll(other.cards.filterNotNull())
            }
        }
    }

    // A board index out of range throws, while hole and dead slots return null.
    fun cardAt(slot: Slot): Card? = when (slot) {
        is Slot.Board -> board[slot.index]
        is Slot.Hole -> players.getOrNull(slot.player)?.cards?.getOrNull(slot.index)
        is Slot.Dead -> dead.getOrNull(slot.index)
    }

    /**
     * Gets hand that player entered:
     *
     * In range input mode with a non-empty range — [PlayerHand.Range] with this range.
     * In range input mode with an empty range — [PlayerHand.RANDOM].
     * Otherwise — [PlayerHand.Cards] with the selected cards.
     */
    fun handOf(p: PlayerInput): PlayerHand = when {
        // The non-empty range check must come first; an empty range falls through to a random
        // hand.
        effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty -> PlayerHand.Range(p.range)
        effectiveMode(p) == InputMode.RANGE -> PlayerHand.RANDOM
        else -> PlayerHand.Cards(p.cards.filterNotNull())
    }

    // Folded players still get a hand so that positions in hands match the seat indices in folded.
    fun toRequest(): EquityRequest = EquityRequest(
        game = game,
        hands = players.map(::handOf),
        board = board.filterNotNull(),
        dead = dead,
        folded = players.indices.filter { players[it].folded }.toSet(),
    )

    /** Count of players which have not folded */
    val activeCount: Int get() = players.count { !it.folded }

    /**
     * True — nothing has been filled (no board, no dead,
     * and each player is either folded or random).
     */
    val isBlank: Boolean
        get() = board.all { it == null } &&
            dead.isEmpty() &&
            players.all { it.folded || handOf(it) == PlayerHand.RANDOM }

    // Counts filled slots, not positions, so a gap before a known card still counts that card.
    val knownBoardCount: Int get() = board.count { it != null }

    /**
     * Is board analysis available for the player
     *
     * Requires at least 3 known board cards and a non-empty range.
     *
     * @return `true` if is possible to start analysing
     */
    fun boardAnalysisAvailable(player: PlayerInput): Boolean =
        knownBoardCount >= 3 &&
            effectiveMode(player) == InputMode.RANGE &&
            !player.range.isEmpty

    /**
     * Are hits available for the player
     *
     * Requires Hold'em with 0, 3 or 4 known board cards.
     * A player in range mode needs a non-empty range, in cards mode
     * at least one selected card.
     */
    fun hitsAvailable(p: PlayerInput): Boolean =
        game == GameType.HOLDEM &&
            knownBoardCount in listOf(0, 3, 4) &&
            if (effectiveMode(p) == InputMode.RANGE) !p.range.isEmpty
            else p.cards.any { it != null }

    /**
     * Equity distributions of players which have not folded
     * and have a range breakdown in the result.
     */
    fun distributions(): List<Pair<Int, EquityDistribution>> {
        val res = result ?: return emptyList()
        // A result whose player count differs from the current list was computed for another
        // table, so seat indices would not line up; nothing is returned rather than mismatched
        // distributions.
        if (res.players.size != players.size) return emptyList()
        return players.indices.mapNotNull { seat ->
            if (players[seat].folded) return@mapNotNull null
            // A player without a range breakdown, such as one entered by exact cards, is left out.
            val br = res.ranges.getOrNull(seat) ?: return@mapNotNull null
            EquityDistribution.of(br)?.let { seat to it }
        }
    }

    // Only with 3 or 4 known board cards is there a next card to deal.
    val nextCardAvailable: Boolean get() = knownBoardCount in 3..4

    companion object {
        /**
         * Default state starts with this many empty two-card seats.
         */
        const val MIN_PLAYERS = 2

        /** Maximum players */
        const val MAX_PLAYERS = 10
        const val MAX_DEAD = 12
    }
}
