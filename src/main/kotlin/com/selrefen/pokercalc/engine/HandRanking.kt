package com.selrefen.pokercalc.engine

import kotlin.math.ceil

/**
 * Система ранжирования рук для топ-P% предвыборных диапазонов.
 * Наборы рук различаются эквити-ранжированием (тотал) и ценностью как стартовый набор
 * (Sklansky, Chen)
 *
 */
enum class HandRanking {
    EQUITY_VS_ONE,   // эквити вс 1 оппонента (дефолт) — [PreflopRanking.ORDER]
    EQUITY_VS_TWO,   // эквити вс 2
    EQUITY_VS_FIVE,  // эквити вс 5
    SKLANSKY_MALMUTH, // стартовые руки Склански
    CHEN;            // формула Чена

    /** Классы рук от сильнейшего к слабейшему */
    // порядок строится один раз при первом обращении
    val order: List<HandClass> by lazy { when (this) {
        EQUITY_VS_ONE -> PreflopRanking.ORDER
        EQUITY_VS_TWO -> PreflopRanking.ORDER_VS_2
        EQUITY_VS_FIVE -> PreflopRanking.ORDER_VS_5
        SKLANSKY_MALMUTH -> {
            val grouped: List<List<HandClass>> = RangeGroup.SKLANSKY
                .map { group -> PreflopRanking.ORDER.filter { group.range.containsAll(it) } }
            val inGroups: Set<HandClass> = grouped.flatten().toSet()
            // Classes follow group order, in equity order inside each group. Classes in no group
            // go last, still in equity order.
            grouped.flatten() + PreflopRanking.ORDER.filter { it !in inGroups }
        }
        // The sort is stable, so equal Chen scores keep equity order.
        CHEN -> PreflopRanking.ORDER.sortedByDescending { chenScore(it) }
    }}

    companion object {
        /** Дефолт — эквити vs 1. */
        val DEFAULT = EQUITY_VS_ONE

        /** Безопасный парсинг из сохранённого имени; неизвестное имя даёт дефолт. */
        fun parse(name: String?): HandRanking =
            entries.firstOrNull { it.name == name } ?: DEFAULT

        /** Чен: очки старшей карты (A=10/K=8/Q=7/J=6, остальные ÷2), пара ×2 (мин. 5), масть +2, штраф за гэп, бонус коннекторам. */
        fun chenScore(hand: HandClass): Double {
            if (hand.highRank == hand.lowRank) {
                // Example: a pair of aces gives 20, and a pair of twos gives 2, which is raised to
                // 5.
                return maxOf(5.0, ceil(chenScoreCard(hand.highRank) * 2))
            }
            var score = chenScoreCard(hand.highRank)
            if (hand.suited) score += 2.0
            // Adjacent ranks such as K-Q give gap 0.
            val gap = hand.highRank - hand.lowRank - 1
            score -= when (gap) {
                0 -> 0.0
                1 -> 1.0
                2 -> 2.0
                3 -> 4.0
                else -> 5.0
            }
            // Example: suited 7-6 scores 3.5 + 2 + 1 = 6.5, rounded up to 7.
            if (gap <= 1 && hand.highRank < 10) score += 1.0 // коннектор или одногэппер со старшей ниже дамы
            return ceil(score)
        }

        private fun chenScoreCard(rank: Int): Double = when (rank) {
            12 -> 10.0
            11 -> 8.0
            10 -> 7.0
            9 -> 6.0
            else -> (rank + 2) / 2.0 // 2..T: половина номинала
        }
    }
}
