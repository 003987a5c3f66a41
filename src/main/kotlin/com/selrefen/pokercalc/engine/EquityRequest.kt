package com.selrefen.pokercalc.engine

/**
 * stableHash ignores card order, but data-class equality does not.
 */
data class EquityRequest(
    val game: GameType,
    /** Руки игроков. */
    val players: List<PlayerHand>,
    /** Общие карты. */
    val board: List<Card> = emptyList(),
    /** Мёртвые карты. */
    val dead: List<Card> = emptyList(),
    /** Индексы сбросивших игроков. */
    val folded: Set<Int> = emptySet(),
)
