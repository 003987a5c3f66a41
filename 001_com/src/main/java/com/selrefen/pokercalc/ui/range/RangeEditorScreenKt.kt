/*
 * Builds the range editor: a hand grid, a top/bottom percentage slider, a row of tools (presets,
 * groups, heat, paste, copy, clear), a text field with the range's canonical text, and a
 * collapsible section for brush weight, colour tags and ranking. All of these edit one remembered
 * HandRange. Whoever replaces it also rewrites the text and the slider percent, and clears the
 * parse error on success, so the views stay in step. Only the grid also hands back subrange tags;
 * the slider, text field and tools replace just the range. Pro features are checked through the
 * gate where each action happens: some locked taps are simply ignored, and the heat details row is
 * hidden.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.blocked_legend
import com.selrefen.pokercalc.resources.colour_hint
import com.selrefen.pokercalc.resources.colour_hint_pointer
import com.selrefen.pokercalc.resources.copied_range
import com.selrefen.pokercalc.resources.equity_map_hint
import com.selrefen.pokercalc.resources.heat_details
import com.selrefen.pokercalc.resources.range_bottom
import com.selrefen.pokercalc.resources.range_grid_hint
import com.selrefen.pokercalc.resources.range_grid_hint_free
import com.selrefen.pokercalc.resources.range_grid_hint_free_pointer
import com.selrefen.pokercalc.resources.range_grid_hint_pointer
import com.selrefen.pokercalc.resources.range_more
import com.selrefen.pokercalc.resources.range_summary_live
import com.selrefen.pokercalc.resources.range_text_placeholder
import com.selrefen.pokercalc.resources.range_top
import com.selrefen.pokercalc.resources.weight_brush
import com.selrefen.pokercalc.ui.components.ExpandableRow
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerSlider
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.SteadyText
import com.selrefen.pokercalc.ui.components.controlShape
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.ledgerTextFieldColors
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.pro.ProBadgeIfLocked
import com.selrefen.pokercalc.ui.pro.ProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Keeps all editor state local through remember. The parent supplies dead cards, live combo count,
 * ranking, player count, highlights and saved ranges, and hears back only ranking changes and
 * saved-range deletions. Only showHeat uses rememberSaveable, so it survives recreation while the
 * range and the rest reset to their initial values.
 */
@Composable
fun RangeEditorScreen(
    gate: ProGate,
    deadMask: Long,
    liveCombos: Int,
    subrangeNames: List<String>,
    ranking: HandRanking,
    onRanking: (HandRanking) -> Unit,
    activePlayers: Int,
    highlight: Map<HandClass, Int>,
    userRanges: List<SavedRange>,
    onDeleteUserRange: (SavedRange) -> Unit,
) {
    // This is the editor's source of truth. Text-field or paste input that fails to parse leaves
    // it unchanged and only sets parseError and the text.
    var range by remember { mutableStateOf(HandRange.EMPTY) }

    // Subranges, painted from the grid; the paint target is the one new
    // cells are tagged with, null meaning untagged.
    var tags by remember { mutableStateOf(RangeTags()) }

    // Choosing a weight step resets this to null, and while it is non-null the weight control
    // shows no selection, so colour painting and weight painting exclude each other.
    var paintTag by remember { mutableStateOf<Subrange?>(null) }

    var renameColours by remember { mutableStateOf(false) }

    // Starts as the canonical text of the empty range. It can differ from range while the user
    // types something unparseable, because a failed parse stores the typed text but keeps the old
    // range.
    var text by remember { mutableStateOf(range.canonical()) }

    // Holds the parser message from the last failed text or paste edit and drives the field's
    // error state and supporting text. Every successful edit path sets it back to null.
    var parseError by remember { mutableStateOf<String?>(null) }

    // Slider position on a 0..100 scale, always derived as fraction * 100; a range covering 0.15
    // of the combos reads 15. The value goes straight into ranking.top/bottom, so those are called
    // with percent, not a fraction.
    var percent by remember { mutableFloatStateOf(0f) }

    // Hand whose suit combos are being edited. The grid callback sets it only when SUIT_COMBOS is
    // allowed.
    var comboEditor by remember { mutableStateOf<HandClass?>(null) }

    // Brush weight in percent of each painted hand.
    var brush by remember { mutableStateOf(100) }

    // Bottom mode takes the slider's share from the worst hands instead of the best.
    var bottomMode by remember { mutableStateOf(false) }

    // Open flags for the tool panels and dialogs; each tool toggles its own flag through its
    // callbacks.
    var presetsOpen by remember { mutableStateOf(false) }

    var saveDialog by remember { mutableStateOf(false) }

    var groupsOpen by remember { mutableStateOf(false) }

    var detailsOpen by remember { mutableStateOf(false) }

    // Saveable, unlike breakdown below. After recreation the toggle can therefore be on while
    // breakdown is still null, and the grid and legend then receive no equities.
    var showHeat by rememberSaveable { mutableStateOf(false) }

    var heatLoading by remember { mutableStateOf(false) }

    // Per-hand equity data. It is passed on only while showHeat is on, and it is one of the
    // conditions that enable the heat details button.
    var breakdown by remember { mutableStateOf<RangeBreakdown?>(null) }

    var moreOpen by remember { mutableStateOf(false) }

    // Which preset folders are expanded, keyed by folder name. It is held at screen level and
    // handed to the presets tool, so it lasts as long as this screen stays composed.
    val openFolders = remember { mutableStateMapOf<String, Boolean>() }

    val clipboard = LocalClipboardManager.current

    // Resolved here in composition so the copy tool receives ready text.
    val copiedText = stringResource(Res.string.copied_range)

    // Supplies maxHeight for the grid cap. A 700dp height gives min(560, 604) = 560dp, 500dp gives
    // 404dp, and 350dp gives 254dp, which is then raised to 300dp.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Grid caps at a compact size, shrinks on short screens to leave room
        // below it, but never gets smaller than 300dp.
        val gridMax = minOf(560.dp, maxHeight - 96.dp)
            .coerceAtLeast(300.dp)

        // Text shown in place of the hint while the grid reports a hover readout; null shows the
        // normal hint.
        var hoverReadout by remember { mutableStateOf<String?>(null) }

        // Scrolls vertically so the grid, tools, text field and extra controls stay reachable on
        // short screens.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FloplineTokens.Space.gutterPhone),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Caps the grid at gridMax, while the outer box centres it on wider screens.
                Box(
                    modifier = Modifier.widthIn(max = gridMax),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the grid returns tags together with the range. It also receives dead
                    // cards, brush weight, paint colour and player count to draw and paint cells,
                    // and equities only while the heat map is on. A combo-edit tap is ignored when
                    // SUIT_COMBOS is locked.
                    RangeGrid(
                        range = range,
                        breakdown = if (showHeat) breakdown
                        else null,
                        deadMask = deadMask,
                        brush = brush,
                        tags = tags,
                        subrange = paintTag,
                        activePlayers = activePlayers,
                        onChange = { newRange, newTags ->
                            range = newRange
                            tags = newTags
                            text = newRange.canonical()
                            parseError = null
                            percent = (newRange.fraction * 100).toFloat()
                        },
                        onComboEdit = { hand ->
                            if (gate.allows(ProFeature.SUIT_COMBOS)) comboEditor = hand
                        },
                        onHover = { readout ->
                            hoverReadout = readout
                        },
                        highlight = highlight,
                    )
                }
            }
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // With dead cards the hint also explains the blocked cells.
            val tappedHelp = if (gate.allows(ProFeature.SUIT_COMBOS))
                // The free and Pro hints differ because tapping a cell opens the combo editor only
                // when SUIT_COMBOS is allowed.
                pointerAwareString(Res.string.range_grid_hint, Res.string.range_grid_hint_pointer)
            else pointerAwareString(Res.string.range_grid_hint_free, Res.string.range_grid_hint_free_pointer)
            // Any non-zero deadMask appends the blocked-cells legend on its own line.
            val hintLine = tappedHelp +
                (if (deadMask != 0L)
                    "\n" + stringResource(Res.string.blocked_legend)
                else "")

            Box {
                // While hovering, the hint keeps its space but hides behind the readout.
                Text(
                    text = hintLine,
                    modifier = if (hoverReadout == null) Modifier.testTag("range-grid-hint")
                    else Modifier.alpha(0f).clearAndSetSemantics { },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = FloplineType.bodySm,
                )
                // Only one of the two texts carries the range-grid-hint tag at a time, so a test
                // finds a single node whether or not the pointer is hovering.
                hoverReadout?.let {
                    Text(
                        text = it,
                        modifier = Modifier.testTag("range-grid-hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = FloplineType.bodySm,
                    )
                }
            }
            Spacer(Modifier.height(FloplineTokens.Space.xs))

            // Measured against the widest summary (the full range) so the line
            // keeps its width as the range changes.
            SteadyText(
                stringResource(
                    Res.string.range_summary_live,
                    combosText(range.weightedSize),
                    formatPercent(range.fraction),
                    liveCombos,
                ),
                stringResource(
                    Res.string.range_summary_live,
                    combosText(1325.5),
                    formatPercent(1.0),
                    1326,
                ),
                FloplineType.monoMd,
                MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The legend is hidden when isEmptyFor reports that the tags say nothing about the
            // current range.
            if (!tags.isEmptyFor(range)) {
                SubrangeLegend(
                    // Equities join the stats only while the heat map is shown.
                    stats = subrangeStats(
                        range,
                        tags,
                        if (showHeat) breakdown else null,
                    ),
                    names = subrangeNames,
                    modifier = Modifier.padding(top = FloplineTokens.Space.xs)
                        .testTag("subrange-legend"),
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // The mode switch, the rounded percent readout and the slider share one row, and the
            // slider takes the remaining width.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switching mode only flips bottomMode. The range is rebuilt from the other end on
                // the next slider move or ranking change, not at once.
                SegmentedControl(
                    options = listOf(
                        stringResource(Res.string.range_top),
                        stringResource(Res.string.range_bottom),
                    ),
                    selectedIndex = if (bottomMode) 1 else 0,
                    onSelect = { bottomMode = it == 1 },
                    modifier = Modifier.width(160.dp),
                    labels = listOf(
                        "range-top",
                        "range-bottom",
                    ),
                    minWidth = 32.dp,
                    style = FloplineType.labelMd,
                )
                // Shows percent rounded to a whole number in a fixed 48dp box, so the slider does
                // not shift as the digits change.
                Text(
                    text = formatFixed(percent, 0) + "%",
                    modifier = Modifier.width(48.dp),
                    textAlign = TextAlign.End,
                    style = FloplineType.monoLg,
                )
                // Each move rebuilds the range from the ranking instead of adjusting it, so
                // painted cells, weights or pasted text are replaced. The tags are left as they
                // were.
                LedgerSlider(
                    value = percent,
                    onValueChange = { value ->
                        percent = value
                        range = if (bottomMode) ranking.bottom(value) else ranking.top(value)
                        text = range.canonical()
                        parseError = null
                    },
                    modifier = Modifier.weight(1f)
                        .padding(start = FloplineTokens.Space.md)
                        .testTag("range-slider"),
                    valueRange = 0f..100f,
                )
            }

            // Larger font scales fit fewer tools per row.
            val toolColumns = if (LocalDensity.current.fontScale < 1.3f) 3 else 2

            // Each tool is a composable that takes the modifier from its row cell, so the layout
            // below can size them uniformly. The six entries become rows of 3+3, or 2+2+2 at large
            // font scales. Presets and groups replace the range the same way the slider does and
            // leave the tags alone.
            val tools = listOf<@Composable (Modifier) -> Unit>(
                { modifier ->
                    PresetsTool(
                        open = presetsOpen,
                        onOpenChange = { presetsOpen = it },
                        userRanges = userRanges,
                        onDeleteUserRange = onDeleteUserRange,
                        openFolders = openFolders,
                        onApply = { applied ->
                            range = applied
                            text = applied.canonical()
                            parseError = null
                            percent = (applied.fraction * 100).toFloat()
                        },
                        onSave = { saveDialog = true },
                        modifier = modifier,
                    )
                },
                { modifier ->
                    GroupsTool(
                        open = groupsOpen,
                        onOpenChange = { groupsOpen = it },
                        onApply = { applied ->
                            range = applied
                            text = applied.canonical()
                            parseError = null
                            percent = (applied.fraction * 100).toFloat()
                        },
                        modifier = modifier,
                    )
                },
                { modifier ->
                    HeatTool(
                        available = gate.allows(ProFeature.EQUITY_MAP),
                        checked = showHeat,
                        loading = heatLoading,
                        onCheckedChange = { showHeat = it },
                        modifier = modifier,
                    )
                },
                { modifier ->
                    PasteTool(
                        clipboard = clipboard,
                        onPaste = { pasted ->
                            text = pasted
                            runCatching { HandRange.parse(pasted) }
                                .onSuccess { parsed ->
                                    range = parsed
                                    // The pasted text stays in the field either way; on failure
                                    // the old range and percent remain and the field shows the
                                    // error.
                                    percent = (parsed.fraction * 100).toFloat()
                                    parseError = null
                                }
                                .onFailure { parseError = it.message }
                        },
                        modifier = modifier,
                    )
                },
                { modifier ->
                    CopyTool(
                        clipboard = clipboard,
                        copiedText = copiedText,
                        rangeText = range.canonical(),
                        modifier = modifier,
                    )
                },
                { modifier ->
                    ClearTool(
                        onClear = {
                            range = HandRange.EMPTY
                            text = ""
                            parseError = null
                            percent = 0f
                        },
                        modifier = modifier,
                    )
                },
            )
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            Column(
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
            ) {
                // chunked splits the tools into rows of toolColumns entries.
                tools
                    .chunked(toolColumns)
                    .forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
                        ) {
                            // weight(1f) gives each tool an equal share of the width.
                            // fillMaxHeight under the row's IntrinsicSize.Min height stretches
                            // each tool to the tallest one.
                            row.forEach { tool ->
                                tool(Modifier.weight(1f).fillMaxHeight())
                            }
                            // Pads a short last row so its tools keep the same width.
                            repeat(toolColumns - row.size) {
                                // With six tools and 2 or 3 columns this adds nothing. It only
                                // matters for counts that do not divide evenly, e.g. 7 tools in
                                // rows of 3 leave a last row of 1 tool plus 2 spacers.
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
            }

            // Requires both the toggle and EQUITY_MAP, so a toggle restored while the feature is
            // locked shows nothing here.
            if (showHeat && gate.allows(ProFeature.EQUITY_MAP)) Row(
                modifier = Modifier.padding(top = FloplineTokens.Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.equity_map_hint),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = FloplineType.bodySm,
                )
                // The button needs both a breakdown and a non-empty range; otherwise it stays
                // disabled.
                FrameAction(
                    text = stringResource(Res.string.heat_details),
                    onClick = { detailsOpen = true },
                    modifier = Modifier.testTag("range-heat-details"),
                    enabled = breakdown != null && !range.isEmpty,
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // Read during composition so that the value-change callback below can clear focus.
            val focusManager = LocalFocusManager.current
            OutlinedTextField(
                value = text,
                onValueChange = { typed ->
                    if ('\n' in typed) {
                        // Any input containing a newline, such as Enter in this multi-line field,
                        // is discarded and focus is cleared instead, so the stored text never
                        // holds a line break.
                        focusManager.clearFocus()
                    } else {
                        // Every accepted edit is stored even when parsing fails, so partial input
                        // is kept for the user to finish.
                        text = typed
                        // A parse failure surfaces as an exception. runCatching turns it into the
                        // message shown under the field, and range and percent keep their last
                        // good values.
                        runCatching { HandRange.parse(typed) }
                            .onSuccess { parsed ->
                                range = parsed
                                percent = (parsed.fraction * 100).toFloat()
                                parseError = null
                            }
                            .onFailure { parseError = it.message }
                    }
                },
                modifier = Modifier.fillMaxWidth().keyboardField()
                    .testTag("range-text"),
                minLines = 2,
                textStyle = FloplineType.monoLg,
                placeholder = {
                    Text(stringResource(Res.string.range_text_placeholder))
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = rememberDoneKeyboardActions(),
                isError =
                    parseError
                        != null,
                supportingText = {
                    parseError?.let { Text(text = it) }
                },
                shape = controlShape,
                colors = ledgerTextFieldColors(),
            )

            // The collapsed row shows the active colour or a non-default brush weight.
            val brushSummary = paintTag?.let { subrangeName(it, subrangeNames) }
                ?: if (brush != 100) "$brush%" else null

            // The summary is hidden while the row is expanded. With no colour and brush 50 it
            // reads "50%"; with brush 100 and no colour there is no summary.
            ExpandableRow(
                label = stringResource(Res.string.range_more),
                summary = brushSummary
                    .takeIf { !moreOpen },
                expanded = moreOpen,
                onClick = { moreOpen = !moreOpen },
                testTag = "range-more",
            )

            // The extra controls are composed only while expanded. Their state lives above, so
            // collapsing loses nothing.
            if (moreOpen) {
                // Fixed weight steps. brush is only ever set from this list or starts at 100, so
                // indexOf always finds it.
                val weights = listOf(100, 75, 50, 25)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = stringResource(Res.string.weight_brush),
                        style = FloplineType.labelLg)
                    Spacer(Modifier.width(FloplineTokens.Space.md))
                    ProBadgeIfLocked(feature = ProFeature.WEIGHTS,
                        modifier = Modifier.padding(end = FloplineTokens.Space.sm))
                    SegmentedControl(
                        options = weights
                            .map { "$it%" },
                        // A colour paint always uses full weight, so no step lights.
                        selectedIndex = if (paintTag == null) weights.indexOf(brush) else -1,
                        onSelect = { index ->
                            if (gate.allows(ProFeature.WEIGHTS)) {
                                // Reached only when WEIGHTS is allowed, so a locked tap changes
                                // nothing. Clearing paintTag switches painting back from colour to
                                // weight.
                                brush = weights[index]
                                paintTag = null
                            }
                        },
                        modifier = Modifier.weight(1f).widthIn(max = 280.dp),
                        labels = weights
                            .map { "brush-$it" },
                        minWidth = 32.dp,
                        style =
                            FloplineType.monoMd,
                    )
                }

                // Picking a colour does not change brush; the weight control just shows no
                // selection while a colour is active.
                ColourBrushRow(
                    selection =
                        paintTag,
                    tags = subrangeNames,
                    onSelect = { paintTag = it },
                    onRename = { renameColours = true },
                )

                // The colour hint appears only while a colour paint is active.
                if (paintTag != null) Text(
                    text = pointerAwareString(Res.string.colour_hint, Res.string.colour_hint_pointer),
                    style =
                        FloplineType.bodySm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                RankingMenu(
                    ranking = ranking,
                    onChange = { picked ->
                        if (picked != ranking) {
                            // Runs only for a different ranking. The parent is told first, and the
                            // range is then rebuilt from picked rather than ranking, because the
                            // parameter still holds the old value until recomposition. Mode and
                            // percent are kept, so top 20% under the new ranking becomes that
                            // ranking's top 20%.
                            onRanking(picked)
                            range = if (bottomMode) picked.bottom(percent) else picked.top(percent)
                            text = range.canonical()
                            parseError = null
                        }
                    },
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.lg))
        }
    }
}
