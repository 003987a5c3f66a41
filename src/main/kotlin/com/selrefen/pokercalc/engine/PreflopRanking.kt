/*
 * Holds fixed preflop rankings of starting-hand classes, written as short text codes and turned
 * into HandClass values by HandClass.parse when the object is first accessed. ORDER and
 * EQUITY_VS_RANDOM are parallel tables of 169 entries each, so a caller finds a hand's position in
 * ORDER and reads the equity at the same index. The equity column has ties, such as indexes 50 and
 * 51 ("K8o" and "Q8s") both at 56.02, so the list order, not the number, ranks such pairs.
 * ORDER_VS_2 and ORDER_VS_5 are separate rankings with no equity table of their own.
 */
package com.selrefen.pokercalc.engine

/**
 * Preflop hand orderings.
 *
 * [ORDER] lists all 169 starting-hand classes, strongest → weakest.
 *
 * [EQUITY_VS_RANDOM] holds the equity (%) of those hands vs a random hand,
 * in matching order.
 *
 * Both are indexed identically: EQUITY_VS_RANDOM[i] is the equity% of ORDER[i].
 */
object PreflopRanking {

    /** Strongest (index 0) → weakest (index 168). */
    val ORDER: List<HandClass> = listOf(
        "AA", "KK", "QQ", "JJ", "TT", "99", "88", "AKs", "77", "AQs",
        "AJs", "AKo", "ATs", "AQo", "AJo", "KQs", "66", "A9s", "ATo", "KJs",
        "A8s", "KTs", "KQo", "A7s", "A9o", "KJo", "55", "QJs", "K9s", "A5s",
        "A6s", "A8o", "KTo", "QTs", "A4s", "A7o", "K8s", "A3s", "QJo", "K9o",
        "A5o", "A6o", "Q9s", "K7s", "JTs", "A2s", "QTo", "44", "A4o", "K6s",
        "K8o", "Q8s", "A3o", "K5s", "J9s", "Q9o", "JTo", "K7o", "A2o", "K4s",
        "Q7s", "K6o", "K3s", "T9s", "J8s", "33", "Q6s", "Q8o", "K5o", "J9o",
        "K2s", "Q5s", "T8s", "K4o", "J7s", "Q4s", "Q7o", "T9o", "J8o", "K3o",
        "Q6o", "Q3s", "98s", "T7s", "J6s", "K2o", "22", "Q2s", "Q5o", "J5s",
        "T8o", "J7o", "Q4o", "97s", "J4s", "T6s", "J3s", "Q3o", "98o", "87s",
        "T7o", "J6o", "96s", "J2s", "Q2o", "T5s", "J5o", "T4s", "97o", "86s",
        "J4o", "T6o", "95s", "T3s", "76s", "J3o", "87o", "T2s", "85s", "96o",
        "J2o", "T5o", "94s", "75s", "T4o", "93s", "86o", "65s", "84s", "95o",
        "T3o", "92s", "76o", "74s", "T2o", "54s", "85o", "64s", "83s", "94o",
        "75o", "82s", "73s", "93o", "65o", "53s", "63s", "84o", "92o", "43s",
        "74o", "72s", "54o", "64o", "52s", "62s", "83o", "42s", "82o", "73o",
        "53o", "63o", "32s", "43o", "72o", "52o", "62o", "42o", "32o",
    ).map { HandClass.parse(it) }

    /** Equity % vs a random hand, same index as [ORDER]. */
    val EQUITY_VS_RANDOM: DoubleArray = doubleArrayOf(
        85.2, 82.4, 79.93, 77.47, 75.01, 72.06, 69.16, 67.04, 66.24, 66.21,
        65.39, 65.32, 64.6, 64.43, 63.56, 63.4, 63.28, 62.78, 62.72, 62.57,
        61.94, 61.79, 61.46, 60.98, 60.77, 60.57, 60.32, 60.26, 59.99, 59.92,
        59.91, 59.87, 59.74, 59.47, 59.03, 58.84, 58.31, 58.22, 58.13, 57.81,
        57.7, 57.68, 57.66, 57.54, 57.53, 57.38, 57.29, 57.02, 56.73, 56.64,
        56.02, 56.02, 55.84, 55.79, 55.66, 55.36, 55.25, 55.19, 54.93, 54.88,
        54.3, 54.22, 54.05, 54.03, 54.02, 53.69, 53.61, 53.6, 53.31, 53.25,
        53.21, 52.77, 52.33, 52.33, 52.32, 51.86, 51.77, 51.53, 51.49, 51.43,
        51.02, 51.02, 50.8, 50.64, 50.61, 50.51, 50.33, 50.17, 50.12, 49.99,
        49.72, 49.68, 49.13, 49.12, 49.07, 48.94, 48.23, 48.22, 48.1, 47.94,
        47.91, 47.84, 47.43, 47.38, 47.3, 47.22, 47.18, 46.53, 46.3, 46.24,
        46.19, 46.09, 45.72, 45.69, 45.37, 45.28, 45.05, 44.84, 44.54, 44.49,
        44.35, 44.25, 43.86, 43.68, 43.5, 43.26, 43.24, 43.13, 42.7, 42.67,
        42.59, 42.42, 42.32, 41.85, 41.67, 41.45, 41.43, 41.33, 40.87, 40.67,
        40.51, 40.27, 40.04, 40.02, 39.94, 39.69, 39.53, 39.45, 39.1, 38.64,
        38.55, 38.16, 38.16, 38.01, 37.85, 37.67, 37.48, 36.83, 36.83, 36.6,
        36.26, 36.08, 35.98, 35.15, 34.58, 34.28, 34.08, 33.2, 32.3,
    )

    // Alternative strongest → weakest orderings for play against 2 and against 5 opponents.
    val ORDER_VS_2: List<HandClass> = listOf(
        "AA", "KK", "QQ", "JJ", "TT", "99", "AKs", "88", "AQs", "AKo",
        "AJs", "ATs", "KQs", "AQo", "77", "KJs", "AJo", "KTs", "A9s", "KQo",
        "QJs", "ATo", "A8s", "66", "QTs", "KJo", "A7s", "K9s", "JTs", "KTo",
        "A9o", "QJo", "A5s", "A6s", "Q9s", "A4s", "A8o", "QTo", "55", "K8s",
        "A3s", "J9s", "A7o", "K7s", "K9o", "JTo", "A2s", "T9s", "Q8s", "K6s",
        "A5o", "A6o", "Q9o", "J8s", "K5s", "A4o", "K8o", "44", "T8s", "K4s",
        "Q7s", "J9o", "A3o", "98s", "K7o", "K3s", "Q6s", "T9o", "J7s", "Q8o",
        "A2o", "Q5s", "K2s", "K6o", "T7s", "97s", "J8o", "Q4s", "K5o", "87s",
        "33", "T8o", "J6s", "Q3s", "Q7o", "K4o", "J5s", "98o", "T6s", "Q2s",
        "Q6o", "96s", "K3o", "86s", "J4s", "J7o", "76s", "Q5o", "T7o", "J3s",
        "K2o", "T5s", "22", "97o", "Q4o", "J2s", "87o", "65s", "75s", "95s",
        "T4s", "85s", "J6o", "Q3o", "T3s", "T6o", "J5o", "54s", "T2s", "Q2o",
        "96o", "64s", "76o", "86o", "74s", "94s", "J4o", "84s", "93s", "J3o",
        "53s", "92s", "T5o", "63s", "65o", "75o", "T4o", "95o", "J2o", "73s",
        "43s", "85o", "83s", "82s", "T3o", "52s", "54o", "62s", "64o", "42s",
        "T2o", "72s", "74o", "94o", "84o", "93o", "32s", "53o", "92o", "63o",
        "43o", "73o", "83o", "82o", "52o", "62o", "42o", "72o", "32o",
    ).map { HandClass.parse(it) }

    /**
     * ORDER_VS_5 also has 169 entries, but its positions do not line up with ORDER, so
     * EQUITY_VS_RANDOM must not be read with an index taken from this list. For example, "AKs" is
     * at index 4 here and at index 7 in ORDER, and "99" is at index 12 here and at index 5 in
     * ORDER. Code that uses this list must therefore keep its index separate from ORDER's.
     */
    val ORDER_VS_5: List<HandClass> = listOf(
        "AA", "KK", "QQ", "JJ", "AKs", "TT", "AQs", "KQs", "AKo", "AJs",
        "KJs", "ATs", "99", "QJs", "AQo", "KTs", "QTs", "KQo", "JTs", "AJo",
        "A9s", "88", "KJo", "K9s", "A8s", "ATo", "QJo", "Q9s", "T9s", "J9s",
        "A7s", "KTo", "A5s", "77", "QTo", "A4s", "JTo", "A6s", "K8s", "A3s",
        "Q8s", "K7s", "T8s", "A2s", "J8s", "98s", "A9o", "66", "K6s", "K5s",
        "K9o", "A8o", "Q7s", "K4s", "87s", "T7s", "T9o", "Q9o", "J7s", "97s",
        "J9o", "K3s", "55", "Q6s", "A7o", "K2s", "A5o", "Q5s", "76s", "86s",
        "Q4s", "A4o", "A6o", "J6s", "K8o", "T6s", "96s", "44", "Q3s", "65s",
        "T8o", "J5s", "A3o", "Q8o", "Q2s", "J8o", "75s", "98o", "K7o", "54s",
        "J4s", "33", "85s", "A2o", "J3s", "T5s", "95s", "64s", "K6o", "J2s",
        "T4s", "22", "K5o", "53s", "74s", "87o", "T3s", "T7o", "Q7o", "97o",
        "J7o", "84s", "T2s", "43s", "K4o", "94s", "63s", "Q6o", "K3o", "93s",
        "76o", "73s", "52s", "92s", "86o", "Q5o", "K2o", "42s", "83s", "96o",
        "T6o", "82s", "Q4o", "J6o", "65o", "62s", "32s", "75o", "Q3o", "J5o",
        "72s", "54o", "Q2o", "85o", "J4o", "64o", "95o", "T5o", "J3o", "T4o",
        "J2o", "53o", "74o", "T3o", "84o", "43o", "T2o", "63o", "94o", "93o",
        "52o", "73o", "92o", "42o", "83o", "82o", "62o", "32o", "72o",
    ).map { HandClass.parse(it) }
}
