package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Полный набор семантических цветов приложения: поверхности, текст, основной и акцентный
 * цвета, цвета карт и мастей, 10 цветов игроков, цвета поддиапазонов, 4 цвета бакетов,
 * цвета приращения тепловой карты и 11 ступеней тепловой карты рук.
 */
@Immutable
class ColorTokens(
    // поверхности и текст
    val paper: Color,           // основная поверхность
    val panel: Color,           // панель
    val panelSunken: Color,     // утопленная поверхность
    val panelRaised: Color,     // поднятая поверхность
    val panelHighest: Color,    // самая высокая поверхность
    val cell: Color,            // ячейка
    val cellPair: Color,        // ячейка карманной пары
    val ink: Color,             // текст
    val muted: Color,           // приглушённый текст
    val hairline: Color,        // тонкие разделители
    val rule: Color,            // рамки и линии
    // основной цвет
    val primary: Color,         // основной цвет
    val onPrimary: Color,       // надпись на основном цвете
    val selected: Color,        // выбранный элемент
    val onSelected: Color,      // надпись на выбранном элементе
    // акцент
    val accent: Color,          // акцентный цвет
    val onAccent: Color,        // надпись на акцентной заливке
    val focus: Color,           // кольцо фокуса
    // инверсные цвета
    val inverse: Color,         // инверсная поверхность
    val onInverse: Color,       // надпись на инверсной поверхности
    val scrim: Color,           // затемнение под диалогом
    // семантика: положительное / отрицательное
    val positive: Color,
    val negative: Color,
    // игральные карты и масти
    val cardFace: Color,
    val cardBorder: Color,
    val cardInk: Color,
    val suitClubs: Color,
    val suitDiamonds: Color,
    val suitHearts: Color,
    val suitSpades: Color,
    // 10 цветов игроков
    val player1: Color,
    val player2: Color,
    val player3: Color,
    val player4: Color,
    val player5: Color,
    val player6: Color,
    val player7: Color,
    val player8: Color,
    val player9: Color,
    val player10: Color,
    // поддиапазоны: рейз / колл / блеф
    val subrangeRaise: Color,
    val subrangeCall: Color,
    val subrangeBluff: Color,
    // 4 цвета бакетов
    val bucket1: Color,
    val bucket2: Color,
    val bucket3: Color,
    val bucket4: Color,
    // приращение тепловой карты: рост / падение
    val heatUp: Color,
    val heatDown: Color,
    // ступени тепловой карты рук 0..10
    val step0: Color,
    val step1: Color,
    val step2: Color,
    val step3: Color,
    val step4: Color,
    val step5: Color,
    val step6: Color,
    val step7: Color,
    val step8: Color,
    val step9: Color,
    val step10: Color,
)
