/*
 * Each variant fixes the hole cards per player and the table's player cap.
 */
package com.selrefen.pokercalc.engine

enum class GameType(val holeCards: Int, val maxPlayers: Int) {
    HOLDEM(2, 10),
    OMAHA(4, 10),
    OMAHA5(5, 9),
    OMAHA6(6, 7);

    val isOmaha: Boolean get() = this != HOLDEM
}
