package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.clear_range
import com.selrefen.pokercalc.resources.copy_to_clipboard
import com.selrefen.pokercalc.resources.paste_from_clipboard
import com.selrefen.pokercalc.resources.range_parse_error
import com.selrefen.pokercalc.ui.components.Toasts
import com.selrefen.pokercalc.ui.pro.ProGate
import org.jetbrains.compose.resources.stringResource

// This file shows part of the range editor's top-level functions: the paste, copy and clear
// buttons, the parse error text, and the handlers for typed text, weight picks, paint tags and ranking changes.
// Members used here that are declared in other parts:
// private fun ToolButton(onClick: () -> Unit, modifier: Modifier, selected: Boolean, content: @Composable (RowScope) -> Unit)
// private fun readRange(rangeState: MutableState<HandRange>): HandRange
// fun setPaintTag(paintTagState: MutableState<Subrange?>, subrange: Subrange?)
// private fun readPercent(percentState: MutableFloatState): Float
// private fun setFromGrid(rangeState: MutableState<HandRange>, textState: MutableState<String>, parseErrorState: MutableState<String?>, percentState: MutableFloatState, r: HandRange)
// private fun applyNotation(textState: MutableState<String>, rangeState: MutableState<HandRange>, percentState: MutableFloatState, parseErrorState: MutableState<String?>, s: String)
// private fun readBottomMode(bottomModeState: MutableState<Boolean>): Boolean

@Composable
private fun pasteButton(
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    textState: MutableState<String>,
    rangeState: MutableState<HandRange>,
    percentState: MutableFloatState,
    parseErrorState: MutableState<String?>,
    modifier: Modifier,
) {
    ToolButton(
        onClick = {
            clipboard.getText()?.text?.let {
                // Nothing happens when the clipboard holds no text.
                applyNotation(textState, rangeState, percentState, parseErrorState, it)
            }
        },
        modifier = modifier.testTag("range-paste"),
        content = {
            Icon(
                imageVector = Icons.Filled.ContentPaste,
                contentDescription = stringResource(Res.string.paste_from_clipboard),
                modifier = Modifier.size(18.dp),
            )
        },
    )
}

@Composable
private fun copyButton(
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    copiedText: String,
    rangeState: MutableState<HandRange>,
    modifier: Modifier,
) {
    ToolButton(
        onClick = {
            clipboard.setText(androidx.compose.ui.text.AnnotatedString(readRange(rangeState).toNotation()))
            Toasts.show(copiedText)
        },
        modifier = modifier.testTag("range-copy"),
        content = {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = stringResource(Res.string.copy_to_clipboard),
                modifier = Modifier.size(18.dp),
            )
        },
    )
}

@Composable
private fun clearButton(
    rangeState: MutableState<HandRange>,
    textState: MutableState<String>,
    parseErrorState: MutableState<String?>,
    percentState: MutableFloatState,
    modifier: Modifier,
) {
    ToolButton(
        onClick = {
            setFromGrid(rangeState, textState, parseErrorState, percentState, HandRange.EMPTY)
        },
        modifier = modifier.testTag("range-clear"),
        content = {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = stringResource(Res.string.clear_range),
                modifier = Modifier.size(18.dp),
            )
        },
    )
}

private fun onTextTyped(
    focusManager: androidx.compose.ui.focus.FocusManager,
    textState: MutableState<String>,
    rangeState: MutableState<HandRange>,
    percentState: MutableFloatState,
    parseErrorState: MutableState<String?>,
    typed: String,
) {
    val stripped = typed.replace("\n", "")
    // A newline in the typed text, such as from Enter, ends editing by dropping focus. The text is
    // still applied without the newline.
    if (stripped.length != typed.length) focusManager.clearFocus()
    applyNotation(textState, rangeState, percentState, parseErrorState, stripped)
}

@Composable
private fun parseErrorText(parseErrorState: MutableState<String?>) {
    // With no error, an empty string is shown.
    Text(
        text = parseErrorState.value?.let { stringResource(Res.string.range_parse_error, it) } ?: "",
    )
}

private fun onWeightPicked(
    weights: List<Int>,
    gate: com.selrefen.pokercalc.ui.pro.ProGate,
    brushState: MutableState<Int>,
    paintTagState: MutableState<Subrange?>,
    i: Int,
) {
    // i must be a valid index into weights, or this throws.
    val w = weights[i]
    // Picking a weight also clears the paint tag.
    val pick: () -> Unit = {
        brushState.value = w
        setPaintTag(paintTagState, null)
    }
    // A weight of 100 is picked at once. Any other weight is picked only through the gate for the
    // weights feature.
    if (w == 100) pick() else gate.run(ProFeature.WEIGHTS, pick)
}

private fun onPaintTagChanged(
    paintTagState: MutableState<Subrange?>,
    subrange: Subrange?,
) {
    setPaintTag(paintTagState, subrange)
}

private fun onRankingChanged(
    currentRanking: HandRanking,
    bottomModeState: MutableState<Boolean>,
    percentState: MutableFloatState,
    rangeState: MutableState<HandRange>,
    textState: MutableState<String>,
    parseErrorState: MutableState<String?>,
    onRanking: (HandRanking) -> Unit,
    newRanking: HandRanking,
) {
    // The range the percent slider would produce for a given ranking.
    val rangeForSlider = { r: HandRanking ->
        if (readBottomMode(bottomModeState)) {
            HandRange.bottomPercent(readPercent(percentState), r)
        } else {
            HandRange.topPercent(readPercent(percentState), r)
        }
    }
    // Only a range that exactly matches what the slider gives under the old ranking is rebuilt for
    // the new one. Hand-edited ranges and an empty range stay as they are.
    if (!rangeState.value.isEmpty() && rangeState.value == rangeForSlider(currentRanking)) {
        val next = rangeForSlider(newRanking)
        // The text is set straight from the new range and any parse error is cleared, so the field
        // and the error line match the rebuilt range.
        rangeState.value = next
        textState.value = next.toNotation()
        parseErrorState.value = null
    }
    // The ranking change is always passed on, whether or not the range was rebuilt.
    onRanking(newRanking)
}
