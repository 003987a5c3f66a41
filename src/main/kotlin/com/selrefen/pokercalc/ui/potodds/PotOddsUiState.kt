package com.selrefen.pokercalc.ui.potodds

import com.selrefen.pokercalc.engine.PotOdds
import com.selrefen.pokercalc.ui.components.parseAmount

/** Состояние экрана «ШВ / Outs». Строковые поля — «сырые» строки ввода. */
data class PotOddsUiState(
    val pot: String = "100",
    val toCall: String = "50",
    val equity: String = "",      // ручной ШВ, %
    val outs: Int = 9,            // рабочее Outs
    val cardsToCome: Int = 2      // сколько карт впереди: 1 или 2
) {
    private val potValue get() = parseAmount(pot)
    private val callValue get() = parseAmount(toCall)
    /**
     * Percent text becomes a fraction, so "35" gives 0.35; values above 100 count as not set.
     */
    private val equityValue: Double?
        get() = parseAmount(equity)?.let { if (it <= 100) it / 100.0 else null }

    /** Ручной ШВ как доля 0..1 (null если не задан или больше 100%). */
    val equityFraction: Double? get() = equityValue

    /** Требуемый ШВ, доля 0..1 (null если данных не хватает). */
    val requiredEquity: Double?
        get() {
            val p = potValue ?: return null
            val c = callValue ?: return null
            // When pot and call are both zero there is nothing to compare, so no requirement is
            // reported.
            if (p + c == 0.0) return null
            return PotOdds.requiredEquity(p, c)
        }

    val oddsRatio: Double?
        get() {
            val p = potValue ?: return null
            val c = callValue ?: return null
            // The negated check makes a NaN call yield null, just like a zero or negative one.
            if (!(c > 0)) return null
            return PotOdds.oddsRatio(p, c)
        }

    /** EV колла, деньги (null если нет ручного ШВ). */
    val callEv: Double?
        get() {
            val p = potValue ?: return null
            val c = callValue ?: return null
            val e = equityValue ?: return null
            return PotOdds.callEv(p, c, e)
        }

    /** Безубыточность блефа (null если данных не хватает). */
    val bluffBreakEven: Double?
        get() {
            val p = potValue ?: return null
            val c = callValue ?: return null
            // The pot is taken to already hold the call amount: 100 and 50 give 50 before the bet.
            val before = p - c
            if (before < 0 || c == 0.0) return null
            return PotOdds.bluffBreakEven(before, c)
        }

    // Неизвестных карт: 47 на флопе (2 карты впереди), 46 на тёрне
    val hitProbability: Double
        get() = PotOdds.hitProbability(outs, cardsToCome, if (cardsToCome == 2) 47 else 46)
    val ruleOfThumb: Double get() = PotOdds.ruleOfTwoAndFour(outs, cardsToCome)
}
