package com.selrefen.pokercalc.engine

/** Физически невозможный или невалидный вход для расчёта эквити. */
class EquityException(
    val reason: Reason,
    /** Индекс игрока (0-based), к которому относится ошибка; -1, если ни к какому. */
    val playerIndex: Int = -1,
) : IllegalArgumentException(
    reason.toString() + if (playerIndex >= 0) " (player ${playerIndex + 1})" else "",
) {
    /**
     * The message adds a 1-based player number, so index 2 reads "(player 3)". An index of -1 adds
     * nothing.
     */
    enum class Reason {
        TOO_FEW_PLAYERS,
        TOO_MANY_PLAYERS,
        TOO_MANY_HOLE_CARDS,
        TOO_MANY_BOARD_CARDS,
        DUPLICATE_CARD,
        RANGE_NOT_SUPPORTED,
        EMPTY_RANGE,
        RANGES_CONFLICT,
        NOT_ENOUGH_CARDS,
    }
}
