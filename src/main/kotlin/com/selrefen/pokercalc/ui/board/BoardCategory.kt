/*
 * Wraps four engine category kinds (made hands, draws, strengths and custom categories) in one
 * closed type for the board UI.
 */
package com.selrefen.pokercalc.ui.board

import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.Strength

/**
 * Because the interface is sealed, a when over these four cases needs no else branch.
 */
sealed interface BoardCategory {
    data class Made(val hand: MadeHand) : BoardCategory
    data class Draw(val draw: DrawType) : BoardCategory
    data class Sub(val strength: Strength) : BoardCategory
    data class Custom(val category: CustomCategory) : BoardCategory
}
