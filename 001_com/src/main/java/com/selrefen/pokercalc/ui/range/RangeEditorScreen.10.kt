package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.equity_map
import com.selrefen.pokercalc.ui.pro.ProBadge
import com.selrefen.pokercalc.ui.pro.ProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

/**
 * Equity-map tool button. The toggle is Pro-gated: free users see the Pro badge and tapping
 * goes through the gate instead of toggling directly. While the map is shown, a fixed 14.dp
 * slot next to the label holds a spinner during loading.
 */
@Composable
private fun heatToolButton(
    gate: ProGate,
    showHeat: MutableState<Boolean>,
    heatLoading: MutableState<Boolean>,
    m: Modifier,
) {
    var shown by showHeat
    // The stored flag can stay true while the feature is not allowed, so the button shows as
    // selected only when both hold.
    val reallyShown = shown && gate.allows(ProFeature.EQUITY_MAP)
    // The click handler is remembered per gate and flips the stored flag, not reallyShown, so the
    // choice is kept across changes in access.
    ToolButton(
        modifier = m.testTag("range-heat"),
        onClick = remember(gate) { { gate.run(ProFeature.EQUITY_MAP) { shown = !shown } } },
        selected = reallyShown,
    ) {
        // A weight with fill = false lets the label column shrink to leave room for the spinner
        // slot without stretching past its content.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!gate.allows(ProFeature.EQUITY_MAP)) {
                ProBadge(Modifier.padding(bottom = FloplineTokens.Space.xxs))
            }
            ToolLabel(stringResource(Res.string.equity_map))
        }
        // Loading indicator in a fixed-size slot.
        if (shown) {
            Spacer(Modifier.width(FloplineTokens.Space.xs))
            // The box keeps its 14.dp size even when not loading, so the label does not shift as
            // the spinner comes and goes.
            Box(
                modifier = Modifier.size(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (heatLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.fillMaxSize(),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}
