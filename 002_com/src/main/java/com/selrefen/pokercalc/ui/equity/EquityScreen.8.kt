/*
 * Builds the one-row status line shown on the equity screen. StatusLine picks a single message by
 * priority: an error, then a summary of the result's method, then a calculating notice, then a
 * hint for an empty spot. It adds a spinner while a calculation runs and an info icon once a
 * result is ready. methodText and durationText turn the result's samples, standard error and
 * elapsed time into localized strings.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.calculating
import com.selrefen.pokercalc.resources.duration_ms
import com.selrefen.pokercalc.resources.duration_s
import com.selrefen.pokercalc.resources.empty_spot_hint
import com.selrefen.pokercalc.resources.method_exact
import com.selrefen.pokercalc.resources.method_monte_carlo
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.formatCount
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

@Composable
internal fun StatusLine(state: EquityUiState, onHelp: () -> Unit) {
  val ink = PokerTheme.colors.ink
  // The hairline is drawn before padding is applied, so it spans the row's full width. Taps reach
  // onHelp only while a result exists.
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .drawBehind {
                // Hairline along the top edge.
                drawLine(ink, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
              }
              .clickable(enabled = state.result != null, onClick = onHelp)
              .heightIn(min = 36.dp)
              .padding(horizontal = space.gutterPhone, vertical = space.sm)
              .testTag("status-line"),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // The spinner sits beside the text rather than replacing it, so a recalculation can show the
    // spinner next to the previous result's method text.
    if (state.calculating) {
      CircularProgressIndicator(
          modifier = Modifier.size(14.dp),
          color = ink,
          strokeWidth = 2.dp,
      )
      Spacer(Modifier.width(space.sm))
    }
    val error = state.error
    // The first matching branch wins. For example, while recalculating with an old result, the
    // method text appears without a duration, because the elapsed time is shown only when not
    // calculating and not in store mode.
    val text =
        when {
          error != null -> errorText(error)
          state.result != null ->
              methodText(state.result) +
                  state.elapsedMillis.takeIf { !state.calculating && !state.storeMode }?.let {
                    " · ${durationText(it)}"
                  }.orEmpty()
          state.calculating -> stringResource(Res.string.calculating)
          state.isBlank -> stringResource(Res.string.empty_spot_hint)
          else -> ""
        }
    // Errors switch to the body style and the error colour. The test tag follows isBlank, not
    // whichever branch produced the text.
    Text(
        text = text,
        style = if (error != null) FloplineType.bodySm else FloplineType.monoMd,
        color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f).testTag(if (state.isBlank) "status-empty" else "status-text"),
    )
    // Info icon hinting that the line can be tapped for help.
    if (state.result != null && error == null)
        // The icon appears only when there is a result and no error.
        LineIconView(LineIcon.INFO, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(16.dp))
  }
}

@Composable
fun methodText(result: com.selrefen.pokercalc.engine.EquityResult): String =
    when (result.method) {
      // Sample counts below 10,000 are passed as the plural quantity. Larger counts use a fixed
      // 1,000 to pick the plural form, while the displayed figure still comes from formatCount.
      com.selrefen.pokercalc.engine.EquityMethod.EXACT ->
          pluralStringResource(
              Res.plurals.method_exact,
              if (result.samples < 10_000) result.samples.toInt() else 1_000,
              formatCount(result.samples),
          )
      // The Monte Carlo text shows the sample count and the standard error as a percentage with
      // two decimals.
      com.selrefen.pokercalc.engine.EquityMethod.MONTE_CARLO ->
          stringResource(
              Res.string.method_monte_carlo,
              formatCount(result.samples),
              formatPercent(result.standardError, 2),
          )
    }

@Composable
private fun durationText(millis: Long): String =
    if (millis < 1000) {
      stringResource(Res.string.duration_ms, millis.toString())
    } else {
      stringResource(Res.string.duration_s, formatFixed(millis / 1000.0, 1))
    }
