package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.calculating
import com.selrefen.pokercalc.resources.empty_spot_hint
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

internal val Space_2: FloplineTokens.Space = FloplineTokens.Space

/**
 * Status row: a spinner while calculating, then the error, the method and duration,
 * or a hint; the info icon shows once there is a result and the row opens help.
 */
@Composable
private fun StatusLine(
    state: EquityUiState,
    onHelp: () -> Unit,
) {
    val ink = PokerTheme.colors.ink
    val rule = PokerTheme.colors.hairline
    // Remembered per colour so drawBehind gets the same lambda across recompositions. It draws a
    // 1dp hairline along the top edge at y = 0.
    val drawRule: DrawScope.() -> Unit = remember(rule) {
        {
            drawLine(
                color = rule,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
    val error = state.error
    val text: String
    val tone: TextStyle
    val color: Color
    // Branch order sets priority: an error hides any result, and a result shows even while
    // calculating is still true. In that case the spinner also keeps turning.
    when {
        error != null -> {
            text = errorText(error)
            tone = FloplineType.bodySm
            color = MaterialTheme.colorScheme.error
        }

        state.result != null -> {
            val method = methodText(state.result)
            // The duration is hidden in store mode.
            val durationSuffix = state.elapsedMillis
                ?.takeIf { !state.storeMode }
                ?.let { " · ${durationText(it)}" }
                .orEmpty()
            // The suffix is empty when elapsedMillis is null or store mode is on, leaving only the
            // method text.
            text = method + durationSuffix
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        state.calculating -> {
            text = stringResource(Res.string.calculating)
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        state.isBlank -> {
            text = stringResource(Res.string.empty_spot_hint)
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }

        else -> {
            // With nothing to say the row still keeps its 36dp minimum height.
            text = ""
            tone = FloplineType.monoMd
            color = MaterialTheme.colorScheme.onSurfaceVariant
        }
    }
    // The icon is visible only with a result and no error, while the click is enabled whenever a
    // result exists.
    val hasResult = state.result != null && error == null
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind(drawRule)
            .clickable(enabled = state.result != null, onClick = onHelp)
            .heightIn(min = 36.dp)
            .padding(horizontal = Space_2.gutterPhone, vertical = Space_2.sm)
            .testTag("status-line"),
    ) {
        // The fixed 14dp box keeps the text in place whether or not the spinner is shown.
        Box(modifier = Modifier.size(14.dp)) {
            if (state.calculating) {
                CircularProgressIndicator(
                    color = ink,
                    strokeWidth = 2.dp,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(modifier = Modifier.width(Space_2.sm))
        Text(
            text = text,
            style = tone,
            color = color,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .testTag(if (state.isBlank) "status-empty" else "status-text"),
        )
        LineIconView(
            icon = LineIcon.INFO,
            modifier = Modifier
                .size(16.dp)
                .alpha(if (hasResult) 1f else 0f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
