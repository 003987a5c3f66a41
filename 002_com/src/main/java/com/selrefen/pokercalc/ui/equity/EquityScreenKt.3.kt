/*
 * Renders one player's equity badge as either a folded label or a right-aligned figure column.
 * Outside the folded case, the nullable equity decides the layout: null shows a muted dash with no
 * share line, while a value shows a large figure, colored and highlighted for the leading player,
 * plus a win/tie line. Dimming fades only the figure column; the folded label ignores it.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.tie_value
import com.selrefen.pokercalc.resources.win_value
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

// Draws a player's equity figure with win and tie shares, or a folded label.
@Composable
internal fun EquityBadge(
    equity: PlayerEquity?,
    lead: Boolean,
    modifier: Modifier = Modifier,
    dimmed: Boolean,
    showOdds: Boolean = false,
    folded: Boolean = false,
) {
    // Folded overrides every other flag, so equity, lead and dimmed are never read for a folded
    // player.
    if (folded) {
        Text(
            text = stringResource(Res.string.folded),
            style = FloplineType.titleMd,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            modifier = modifier.widthIn(min = 96.dp).testTag("folded-label"),
        )
        return
    }

    val colors = PokerTheme.colors
    // Both branches share the 96 dp minimum width.
    Column(
        modifier = modifier
            .widthIn(min = 96.dp)
            .alpha(if (dimmed) 0.6f else 1f),
        horizontalAlignment = Alignment.End,
    ) {
        // A null equity falls back to an em dash, and showOdds is passed through so the figure,
        // win and tie all use the same format.
        val figure = equity?.let { formatEquity(it.equity, showOdds) } ?: "—"
        // figure-md while pending; figure-xl only once a real value exists.
        val pending = equity == null
        val figureStyle = if (pending) FloplineType.figureMd else FloplineType.figureXl
        // Pending is checked before lead, so a leading player with no result yet still gets the
        // muted color.
        val figureColor = when {
            pending -> MaterialTheme.colorScheme.onSurfaceVariant
            lead -> colors.onAccent
            else -> colors.ink
        }
        // The auto-size ceiling follows the chosen style, so each style shrinks from its own size
        // toward 20 sp.
        Text(
            text = figure,
            style = figureStyle,
            color = figureColor,
            maxLines = 1,
            // Step down rather than wrap when the figure column is squeezed.
            autoSize = TextAutoSize.StepBased(minFontSize = 20.sp, maxFontSize = figureStyle.fontSize),
            modifier = Modifier.highlighter(lead = lead, color = colors.accent),
        )
        // While pending, the share line is skipped and the dash stands alone.
        if (equity != null) {
            Spacer(Modifier.height(Space.xs))
            val win = stringResource(Res.string.win_value, formatEquity(equity.win, showOdds))
            val tie = stringResource(Res.string.tie_value, formatEquity(equity.tie, showOdds))
            // Win and tie shares joined on one line.
            val line = listOf(win, tie)
                .joinToString(separator = " · ") { it.directionalPart() }
            // Unlike the figure, up to three lines are allowed here, so the joined shares can wrap
            // right-aligned.
            Text(
                text = line,
                style = FloplineType.monoMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                textAlign = TextAlign.End,
            )
        }
    }
}
