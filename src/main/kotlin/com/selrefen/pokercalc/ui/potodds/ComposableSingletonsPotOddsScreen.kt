/*
 * Holds composable lambdas as object properties, so the same instances are reused. One is a
 * minus-sign label in the large title style, and the other is a 16dp add icon tinted with the
 * theme's ink color.
 */
package com.selrefen.pokercalc.ui.potodds

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

object ComposableSingletonsPotOddsScreen {
    val minusLabel: @Composable () -> Unit = { Text("\u2212", style = FloplineType.titleLg) }

    val addIcon: @Composable () -> Unit = {
        LineIconView(LineIcon.ADD, PokerTheme.colors.ink, Modifier.size(16.dp))
    }
}
