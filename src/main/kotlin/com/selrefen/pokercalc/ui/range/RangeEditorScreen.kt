/*
 * Compose screen for editing one player's hand range through a 13-by-13 grid of hand classes
 * painted by pointer or keyboard, a top/bottom percent slider, a notation text field, a row of
 * tool buttons and several dialogs. RangeEditorScreen owns all the state as remembered holders and
 * passes values, setter lambdas or the holders themselves down to the body and helpers. Most paths
 * that change the range also rewrite the notation text, parse error and percent, so the grid,
 * slider and field agree. In live mode, edits stream to the host with echoes filtered out. A
 * debounced effect computes the equity breakdown while the heat map is on and the Pro gate allows
 * it.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.RangeGroup
import com.selrefen.pokercalc.engine.RangeParseException
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.a11y_delete_range
import com.selrefen.pokercalc.resources.a11y_range_add
import com.selrefen.pokercalc.resources.a11y_range_sub
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.blocked_legend
import com.selrefen.pokercalc.resources.blocker_busy
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.cell_blocked
import com.selrefen.pokercalc.resources.cell_combos_action
import com.selrefen.pokercalc.resources.cell_in_range
import com.selrefen.pokercalc.resources.cell_in_range_weight
import com.selrefen.pokercalc.resources.cell_out_of_range
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.clear_range
import com.selrefen.pokercalc.resources.colour_hint
import com.selrefen.pokercalc.resources.colour_hint_pointer
import com.selrefen.pokercalc.resources.combo_blocked_hint
import com.selrefen.pokercalc.resources.combo_editor_hint
import com.selrefen.pokercalc.resources.combo_editor_hint_pointer
import com.selrefen.pokercalc.resources.combos
import com.selrefen.pokercalc.resources.copied
import com.selrefen.pokercalc.resources.copied_range
import com.selrefen.pokercalc.resources.copy_to_clipboard
import com.selrefen.pokercalc.resources.discard
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.equity_map
import com.selrefen.pokercalc.resources.equity_map_hint
import com.selrefen.pokercalc.resources.groups
import com.selrefen.pokercalc.resources.groups_hint
import com.selrefen.pokercalc.resources.hand_folded
import com.selrefen.pokercalc.resources.heat_details
import com.selrefen.pokercalc.resources.invert_range
import com.selrefen.pokercalc.resources.paste_from_clipboard
import com.selrefen.pokercalc.resources.presets
import com.selrefen.pokercalc.resources.presets_combine
import com.selrefen.pokercalc.resources.presets_combine_pointer
import com.selrefen.pokercalc.resources.presets_note
import com.selrefen.pokercalc.resources.range_bottom
import com.selrefen.pokercalc.resources.range_copy
import com.selrefen.pokercalc.resources.range_editor_title
import com.selrefen.pokercalc.resources.range_folder_hint
import com.selrefen.pokercalc.resources.range_grid_hint
import com.selrefen.pokercalc.resources.range_grid_hint_free
import com.selrefen.pokercalc.resources.range_grid_hint_free_pointer
import com.selrefen.pokercalc.resources.range_grid_hint_pointer
import com.selrefen.pokercalc.resources.range_more
import com.selrefen.pokercalc.resources.range_name
import com.selrefen.pokercalc.resources.range_parse_error
import com.selrefen.pokercalc.resources.range_paste
import com.selrefen.pokercalc.resources.range_saved
import com.selrefen.pokercalc.resources.range_summary_live
import com.selrefen.pokercalc.resources.range_text_placeholder
import com.selrefen.pokercalc.resources.range_top
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.resources.save_range
import com.selrefen.pokercalc.resources.save_range_title
import com.selrefen.pokercalc.resources.weight_brush
import com.selrefen.pokercalc.resources.weight_value
import com.selrefen.pokercalc.ui.components.ControlShape
import com.selrefen.pokercalc.ui.components.ExpandableRow
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerSlider
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.LocalPointerUi
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.Toasts
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.ledgerTextFieldColors
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.components.rememberHandNamer
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProBadge
import com.selrefen.pokercalc.ui.pro.ProBadgeIfLocked
import com.selrefen.pokercalc.ui.pro.ProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineTokens.Space
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.HandKind
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.equityStep
import com.selrefen.pokercalc.ui.theme.fixedSp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.Pair
import kotlin.jvm.functions.Function2
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Font scale at or above which the toolbar drops its discard button and the tool grid falls from
 * three columns to two; for example, a scale of 1.3 or more gives two columns.
 */
private const val LARGE_FONT_SCALE = 1.3f

/**
 * Range editor for one player.
 *
 * When [live] is true, edits stream out through [onChange] as the user paints and the screen
 * follows changes to [initial] and [initialTags]; back is then left to the host. Otherwise back
 * calls [onCancel].
 */
@Composable
fun RangeEditorScreen(
    playerLabel: String,
    initial: HandRange,
    deadCards: Set<Card>,
    onDone: (HandRange, RangeTags) -> Unit,
    onCancel: () -> Unit,
    contentPadding: PaddingValues,
    userRanges: List<NamedRange> = emptyList(),
    onSaveUserRange: (name: String, range: HandRange) -> Unit = { _, _ -> },
    onDeleteUserRange: (name: String) -> Unit = { _ -> },
    computeBreakdown: suspend (HandRange) -> RangeBreakdown? = { null },
    ranking: HandRanking = HandRanking.DEFAULT,
    onRanking: (HandRanking) -> Unit = { _ -> },
    initialTags: RangeTags = RangeTags.EMPTY,
    activePlayers: Int = 2,
    subrangeNames: List<String> = List(3) { "" },
    onRenameSubranges: (List<String>) -> Unit = { _ -> },
    live: Boolean = false,
    onChange: (HandRange, RangeTags) -> Unit = { _, _ -> },
    header: (@Composable () -> Unit)? = null,
    highlight: Map<Int, Color>? = null,
) {
    // In modal mode, back cancels the edit.
    if (!live) NavigationBackHandler(state = rememberNavigationEventState(NavigationEventInfo.None), onBackCompleted = onCancel)

    // Only this session's grid is edited; [initial] is never mutated.
    val rangeState = remember { mutableStateOf(initial) }
    // The holder object is kept as well as the delegate because the presets, groups, paste, copy
    // and clear helpers receive rangeState and write through it directly; writes from either side
    // land in the same state.
    var range by rangeState
    // Per-hand sub-range tags for this session; painting with a colour changes them, and onDone
    // and onChange receive them together with the range.
    var selectedTags by remember { mutableStateOf(initialTags) }
    // The sub-range currently being painted into (null = none).
    val paintTagState = remember { mutableStateOf<Subrange?>(null) }
    // The holder is kept so BrushWeightCollector can clear the colour when a keyboard weight
    // arrives; a non-null value means strokes paint a colour rather than a weight.
    var paintTag by paintTagState
    // True while RenameColoursDialog is shown; the body sets it from the colour row's rename
    // action.
    var renameColours by remember { mutableStateOf(false) }
    // The notation text can hold input that does not parse; the range then keeps its last valid
    // value and parseError carries the message.
    val textState = remember { mutableStateOf(initial.toNotation()) }
    var text by textState
    // Null while the text parses; otherwise the field is marked as an error and shows this string
    // as supporting text.
    val parseErrorState = remember { mutableStateOf<String?>(null) }
    var parseError by parseErrorState
    // Slider value on a 0 to 100 scale, derived from the range's fraction; a fraction of 0.15
    // gives 15f.
    val percentState = remember { mutableFloatStateOf((initial.fraction * 100.0).toFloat()) }
    var percent by percentState

    // Replaces the grid and keeps the notation text and percentage in step.
    fun setFromGrid(grid: HandRange) {
        // Used by the equity details dialog, the combo editor and the live sync effect; for a grid
        // with fraction 0.25 the slider is set to 25f and any parse error is cleared because the
        // text now comes from the grid.
        range = grid
        text = grid.toNotation()
        parseError = null
        percent = (grid.fraction * 100.0).toFloat()
    }

    // A live screen follows an outside source of truth: keep the local copy in step with whatever
    // arrives, without echoing our own emissions back at the source.
    if (live) {
        // Ranges sent to the host and not yet echoed back, oldest first: a late echo of one of them
        // (the user typed on meanwhile) is not an outside change.
        val unechoed = remember { mutableListOf<HandRange>() }
        // Restarts whenever the host passes a new range or new tags. Trace: the user paints A,
        // then B, so unechoed is [A, B]; the host echoes A, indexOf gives 0, A is removed and B
        // still waits, and the grid stays on B. A range C that was never sent gives -1 and, if it
        // differs from the grid, replaces it.
        LaunchedEffect(initial, initialTags) {
            // An echo settles its own send and the older ones; later sends still wait for theirs.
            val echoed = unechoed.indexOf(initial)
            // Clearing the sublist up to the echoed index also drops older sends that the host
            // skipped, since a newer echo supersedes them.
            if (echoed >= 0) unechoed.subList(0, echoed + 1).clear() else if (initial != range) setFromGrid(initial)
            // Tags have no echo tracking: any difference from the local tags is adopted as it
            // stands.
            if (initialTags != selectedTags) selectedTags = initialTags
        }
        // rememberUpdatedState lets the effect below call the newest onChange and compare with the
        // newest host values without being keyed on them, so it restarts only on local edits.
        val latestChange by rememberUpdatedState(onChange)
        // The host's current range and tags as a pair, read at the moment the effect runs.
        val outside by rememberUpdatedState(initial to initialTags)
        // Also runs on first composition, when range and tags still equal the host values, so
        // nothing is sent until the user edits.
        LaunchedEffect(range, selectedTags) {
            // Only report edits that differ from what the host already has.
            if (range != outside.first || selectedTags != outside.second) {
                // The send is recorded before the host is called, so the echo that comes back as a
                // new initial is found in unechoed.
                unechoed += range
                latestChange(range, selectedTags)
            }
        }
    }
    // Resolved during composition because stringResource is composable and the copy button's click
    // handler cannot call it.
    val copiedText = stringResource(Res.string.copied)
    val clipboard: ClipboardManager = LocalClipboardManager.current

    // Bit mask of the known cards; 0L means none are known, which the grid and hover text use as a
    // shortcut to skip per-combo checks.
    val deadMask = CardBits.of(deadCards)
    // Number of combos in the range that touch no dead card; it feeds the live count in the
    // summary line.
    val liveCombos = range.available(deadMask).size

    // Brush strength in percent; pending keyboard brush changes arrive through [BrushKeys].
    val brushState = remember { mutableStateOf(100) }
    var brush by brushState
    // Captured by the collector below so keyboard weight requests go through the same Pro gate as
    // the weight row.
    val brushGate = LocalProGate.current
    // Keyed on Unit, so the collector is started once for this composition; it holds state objects
    // rather than values, so it always writes the current brush and paint tag.
    LaunchedEffect(Unit) {
        BrushKeys.pending.collect(BrushWeightCollector(brushGate, brushState, paintTagState))
    }

    // False selects the strongest percent of hands on the slider, true the weakest, through
    // topPercent and bottomPercent.
    var bottomMode by remember { mutableStateOf(false) }
    // Open state of the groups menu; the holder is handed to the groups box, which opens and
    // closes it.
    val groupsOpenState = remember { mutableStateOf(false) }
    var groupsOpen by groupsOpenState
    // Request to show the equity details dialog; the dialog appears only while a breakdown also
    // exists.
    var detailsOpen by remember { mutableStateOf(false) }
    // The hand class whose combos are being edited, or null when the editor is closed.
    var comboEditor by remember { mutableStateOf<HandClass?>(null) }
    // The equity heatmap overlay and its breakdown, recomputed from the current range.
    val showHeatState = remember { mutableStateOf(false) }
    // The heat map toggle; the holder is shared with the equity-map tool button, which flips it
    // through the Pro gate.
    var showHeat by showHeatState
    // Latest equity breakdown for the range, or null while the map is off, locked, or
    // computeBreakdown returns null.
    var breakdown by remember { mutableStateOf<RangeBreakdown?>(null) }
    // True from the start of a debounced run until computeBreakdown returns; drives the spinner in
    // the heat tool button.
    val heatLoadingState = remember { mutableStateOf(false) }
    var heatLoading by heatLoadingState
    // Open state of the presets menu; presets, invert and save close it by writing this holder.
    val presetsOpenState = remember { mutableStateOf(false) }
    var presetsOpen by presetsOpenState
    // Save-dialog flag; the presets menu sets it and the dialog's buttons clear it.
    val saveDialogState = remember { mutableStateOf(false) }
    var saveDialog by saveDialogState
    // Folder name to expanded flag for the presets menu; a missing key reads as collapsed.
    val openFolders = remember { mutableStateMapOf<String, Boolean>() }
    // Name typed in the save dialog; a successful save clears it, while cancel leaves it for the
    // next time the dialog opens.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    // Opens expanded when the initial range already carries tags.
    var moreOpen by remember { mutableStateOf(!initialTags.isEmptyFor(initial)) }

    // The Pro gate decides access to the equity map, suit combos and weights throughout the body.
    val gate = LocalProGate.current
    // Debounced compute: a range change re-runs shortly after the last one, and so does a change of
    // the known cards (the bench keeps the editor open while the board is dealt). Turning the overlay
    // off (or losing Pro access) clears the breakdown.
    LaunchedEffect(range, deadCards, showHeat, gate.allows(ProFeature.EQUITY_MAP)) {
        // Keyed on range, dead cards, the toggle and the gate's answer, so each change cancels a
        // run still in its delay. Three paints 100 ms apart restart the effect twice; only the
        // last run outlives its 300 ms delay and computes once.
        if (showHeat && gate.allows(ProFeature.EQUITY_MAP)) {
            heatLoading = true
            delay(300)
            // computeBreakdown defaults to returning null, in which case the details button stays
            // disabled and no equities are drawn.
            breakdown = computeBreakdown(range)
            heatLoading = false
        } else {
            breakdown = null
        }
    }

    // Only the top and bottom content padding apply; consuming the bottom inset stops imePadding
    // from adding again the space already padded, so the keyboard pushes the content up by the
    // rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                top = contentPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding(),
            )
            .consumeWindowInsets(PaddingValues(bottom = contentPadding.calculateBottomPadding()))
            .imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // A caller-supplied header replaces the default toolbar.
        if (header != null) {
            // With a header, this screen draws no back, discard or done button; the host's header
            // has to provide them.
            header()
        } else {
            // Default toolbar: back, title, cancel (hidden at large font scales) and done.
            Row(
                modifier = Modifier.padding(start = FloplineTokens.Space.xs, end = FloplineTokens.Space.gutterPhone),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back and discard both call onCancel; only done hands the session's range and
                // tags to onDone.
                IconAction(
                    stringResource(Res.string.back),
                    onCancel,
                    icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                )
                // The title takes the remaining width through weight(1f), pushing the buttons to
                // the end, and wraps to two lines before it ellipsizes.
                Text(
                    stringResource(Res.string.range_editor_title, playerLabel),
                    style = FloplineType.titleLg,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // At large font scales only back and done remain, so the row still fits; back
                // still cancels.
                if (LocalDensity.current.fontScale < LARGE_FONT_SCALE) {
                    OutlineButton(onClick = onCancel, modifier = Modifier.testTag("range-cancel"), content = { Text(stringResource(Res.string.discard)) })
                    Spacer(Modifier.width(FloplineTokens.Space.sm))
                }
                // The lambda reads range and selectedTags when clicked, so it reports the state at
                // that moment.
                InkButton(
                    onClick = { onDone(range, selectedTags) },
                    modifier = Modifier.testTag("range-done"),
                    content = { Text(stringResource(Res.string.range_saved)) },
                )
            }
        }

        // The paint area takes the remaining height.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // The body gets current values for display and setters or holders for writes; every
            // setter writes the screen's state, so changes made below recompose the whole screen.
            rangeEditorBoxContent(
                gate = gate,
                deadMask = deadMask,
                liveCombos = liveCombos,
                subrangeNames = subrangeNames,
                ranking = ranking,
                onRanking = onRanking,
                activePlayers = activePlayers,
                highlight = highlight,
                range = range,
                setRange = { range = it },
                rangeState = rangeState,
                breakdown = breakdown,
                showHeat = showHeatState,
                brush = brush,
                setBrush = { brush = it },
                selectedTags = selectedTags,
                setSelectedTags = { selectedTags = it },
                paintTag = paintTag,
                setPaintTag = { paintTag = it },
                text = textState,
                parseError = parseErrorState,
                percent = percentState,
                comboEditor = comboEditor,
                setComboEditor = { comboEditor = it },
                bottomMode = bottomMode,
                setBottomMode = { bottomMode = it },
                presetsOpen = presetsOpenState,
                userRanges = userRanges,
                onDeleteUserRange = onDeleteUserRange,
                openFolders = openFolders,
                saveDialog = saveDialogState,
                groupsOpen = groupsOpenState,
                heatLoading = heatLoadingState,
                clipboard = clipboard,
                copiedText = copiedText,
                setDetailsOpen = { detailsOpen = it },
                moreOpen = moreOpen,
                setMoreOpen = { moreOpen = it },
                setRenameColours = { renameColours = it },
            )
        }
    }
    // Equity details for the current range, shown while a breakdown is available.
    if (detailsOpen) {
        // When the breakdown turns null the dialog disappears but detailsOpen stays true, so it
        // returns when a breakdown does, until the user dismisses it.
        breakdown?.let { bd ->
            EquityDetailsDialog(
                range = range,
                breakdown = bd,
                activePlayers = activePlayers,
                onApply = { next ->
                    setFromGrid(next)
                },
                onDismiss = { detailsOpen = false },
            )
        }
    }
    // Rename-colours dialog: edits go straight back through onRenameSubranges.
    if (renameColours) {
        // Saved names are not kept here; they return through the subrangeNames parameter once the
        // host applies onRenameSubranges.
        RenameColoursDialog(
            names = subrangeNames,
            onSave = onRenameSubranges,
            onDismiss = { renameColours = false },
        )
    }
    // Per-combo editor for one hand class.
    comboEditor?.let { hc ->
        ComboEditorDialog(
            handClass = hc,
            range = range,
            brush = brush,
            deadMask = deadMask,
            onChange = { next ->
                setFromGrid(next)
            },
            onDismiss = { comboEditor = null },
        )
    }
    // Dialog for saving the current range under a name.
    if (saveDialog) {
        // The save dialog shares newName with its confirm button and body, so what is typed in the
        // field is what the save button sends.
        LedgerDialog(
            onDismissRequest = { saveDialog = false },
            confirmButton = {
                saveDialogConfirmButton(
                    onSaveUserRange = onSaveUserRange,
                    newName = { newName },
                    setNewName = { newName = it },
                    range = range,
                    setSaveDialog = { saveDialog = it },
                )
            },
            modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
            dismissButton = { saveDialogDismiss(setSaveDialog = { saveDialog = it }) },
            title = { saveDialogTitle() },
            // Existing ranges are listed below the name field.
            text = {
                SaveRangeDialogBody(
                    userRanges = userRanges,
                    newName = newNameState,
                )
            },
        )
    }
}

/**
 * The editor's body below the toolbar: grid, hint, summary, slider, tools, notation text and the
 * brush row. The state lives in [RangeEditorScreen]; every path that changes the range also sets
 * text, percent and parseError, so the grid, slider and text field always agree.
 */
@Composable
private fun rangeEditorBoxContent(
    gate: ProGate,
    deadMask: Long,
    liveCombos: Int,
    subrangeNames: List<String>,
    ranking: HandRanking,
    onRanking: (HandRanking) -> Unit,
    activePlayers: Int,
    highlight: Map<Int, Color>?,
    range: HandRange,
    setRange: (HandRange) -> Unit,
    rangeState: MutableState<HandRange>,
    breakdown: RangeBreakdown?,
    showHeat: MutableState<Boolean>,
    brush: Int,
    setBrush: (Int) -> Unit,
    selectedTags: RangeTags,
    setSelectedTags: (RangeTags) -> Unit,
    paintTag: Subrange?,
    setPaintTag: (Subrange?) -> Unit,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    comboEditor: HandClass?,
    setComboEditor: (HandClass?) -> Unit,
    bottomMode: Boolean,
    setBottomMode: (Boolean) -> Unit,
    presetsOpen: MutableState<Boolean>,
    userRanges: List<NamedRange>,
    onDeleteUserRange: (String) -> Unit,
    openFolders: SnapshotStateMap<String, Boolean>,
    saveDialog: MutableState<Boolean>,
    groupsOpen: MutableState<Boolean>,
    heatLoading: MutableState<Boolean>,
    clipboard: ClipboardManager,
    copiedText: String,
    setDetailsOpen: (Boolean) -> Unit,
    moreOpen: Boolean,
    setMoreOpen: (Boolean) -> Unit,
    setRenameColours: (Boolean) -> Unit,
) {
    // Setters over the passed holders so the grid, slider and text field callbacks write straight
    // into the screen's state.
    val setText = { s: String -> text.value = s }
    val setParseError = { e: String? -> parseError.value = e }
    val setPercent = { f: Float -> percent.floatValue = f }
    // 504) = 504dp. With 350dp it is min(560, 254) = 254dp, which is then raised to 300dp.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Grid caps at a compact size, shrinks on short screens to leave room
        // below it, but never gets smaller than 300dp.
        val gridMax = minOf(560.dp, maxHeight - 96.dp)
            .coerceAtLeast(300.dp)

        // Description of the cell under the pointer or keyboard cursor; while non-null it takes
        // the hint's place below the grid.
        var hoverReadout by remember { mutableStateOf<String?>(null) }

        // The whole body scrolls vertically, so the tools and text field stay reachable under the
        // grid on short screens.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FloplineTokens.Space.gutterPhone),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // The outer box centres the grid and the inner one caps its width at gridMax; the grid
            // is square, so this also caps its height.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.widthIn(max = gridMax),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Receives the breakdown only while the map is on; turning the map off hides
                    // equities at once, before the effect gets round to clearing the breakdown.
                    RangeGrid(
                        range = range,
                        breakdown = if (showHeat.value) breakdown
                        else null,
                        deadMask = deadMask,
                        brush = brush,
                        tags = selectedTags,
                        paintTag = paintTag,
                        activePlayers = activePlayers,
                        onPaint = { newRange, newTags ->
                            setRange(newRange)
                            setSelectedTags(newTags)
                            setText(newRange.toNotation())
                            setParseError(null)
                            setPercent((newRange.fraction * 100).toFloat())
                        },
                        onLongPress = { hand ->
                            if (gate.allows(ProFeature.SUIT_COMBOS)) setComboEditor(hand)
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
                // The hint has two variants depending on whether suit combos are allowed, because
                // long-press opens the combo editor only then.
                pointerAwareString(Res.string.range_grid_hint, Res.string.range_grid_hint_pointer)
            else pointerAwareString(Res.string.range_grid_hint_free, Res.string.range_grid_hint_free_pointer)
            // The blocked-cell legend is appended on its own line only when some card is dead.
            val hintLine = tappedHelp +
                (if (deadMask != 0L)
                    "\n" + stringResource(Res.string.blocked_legend)
                else "")

            // Both texts are stacked in one box; the hidden hint keeps its height so the content
            // below does not jump, and its cleared semantics keep screen readers on the visible
            // text, which also carries the test tag.
            Box {
                // While hovering, the hint keeps its space but hides behind the readout.
                Text(
                    text = hintLine,
                    modifier = if (hoverReadout == null) Modifier.testTag("range-grid-hint")
                    else Modifier.alpha(0f).clearAndSetSemantics { },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = FloplineType.bodySm,
                )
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
                    Combos.COUNT,
                ),
                FloplineType.monoMd,
                MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The legend appears only when the tags mark something in the current range.
            if (!selectedTags.isEmptyFor(range)) {
                SubrangeLegend(
                    // Equities join the stats only while the heat map is shown.
                    stats = subrangeStats(
                        range,
                        selectedTags,
                        if (showHeat.value) breakdown else null,
                    ),
                    names = subrangeNames,
                    modifier = Modifier.padding(top = FloplineTokens.Space.xs)
                        .testTag("subrange-legend"),
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // Slider row: the top/bottom switch, the percent readout and the slider.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switching modes changes only bottomMode; the range is rebuilt the next time the
                // slider moves or the ranking changes.
                SegmentedControl(
                    options = listOf(
                        stringResource(Res.string.range_top),
                        stringResource(Res.string.range_bottom),
                    ),
                    selected = if (bottomMode) 1 else 0,
                    onSelect = { setBottomMode(it == 1) },
                    modifier = Modifier.width(160.dp),
                    tags = listOf(
                        "range-top",
                        "range-bottom",
                    ),
                    textStyle = FloplineType.labelMd,
                )
                // The percent is shown rounded to whole numbers in a fixed 48dp slot, so the
                // slider does not shift as the digits change.
                Text(
                    text = formatFixed(percent.floatValue.toDouble(), 0) + "%",
                    modifier = Modifier.width(48.dp),
                    textAlign = TextAlign.End,
                    style = FloplineType.monoLg,
                )
                // Every drag step replaces the range with a fresh top or bottom percent and drops
                // any painting; tags are left untouched. In bottom mode at 20 the range becomes
                // bottomPercent(20.0, ranking).
                LedgerSlider(
                    value = percent.floatValue,
                    onValueChange = { value ->
                        setPercent(value)
                        val next = if (bottomMode) HandRange.bottomPercent(value.toDouble(), ranking) else HandRange.topPercent(value.toDouble(), ranking)
                        setRange(next)
                        setText(next.toNotation())
                        setParseError(null)
                    },
                    modifier = Modifier.weight(1f)
                        .padding(start = FloplineTokens.Space.md)
                        .testTag("range-slider"),
                    valueRange = 0f..100f,
                )
            }

            // Larger font scales fit fewer tools per row.
            val toolColumns = if (LocalDensity.current.fontScale < LARGE_FONT_SCALE) 3 else 2

            // Each tool takes the modifier its row hands it. In order: presets, groups, heat,
            // paste, copy, clear, so three columns give two rows of three and two columns give
            // three rows of two.
            val tools = listOf<@Composable (Modifier) -> Unit>(
                { modifier ->
                    presetsMenuBox(
                        presetsOpen, userRanges, rangeState, text, parseError, percent,
                        onDeleteUserRange, openFolders, saveDialog, modifier,
                    )
                },
                { modifier ->
                    RangeEditorGroupsBox(groupsOpen, rangeState, text, parseError, percent, modifier)
                },
                { modifier ->
                    heatToolButton(gate, showHeat, heatLoading, modifier)
                },
                { modifier ->
                    pasteButton(clipboard, text, rangeState, percent, parseError, modifier)
                },
                { modifier ->
                    copyButton(clipboard, copiedText, rangeState, modifier)
                },
                { modifier ->
                    clearButton(rangeState, text, parseError, percent, modifier)
                },
            )
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            Column(
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
            ) {
                // IntrinsicSize.Min on the row together with fillMaxHeight on each tool makes
                // every button in a row as tall as the tallest one.
                tools
                    .chunked(toolColumns)
                    .forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
                        ) {
                            // Each tool gets an equal weight, so buttons in a full row share the
                            // width evenly.
                            row.forEach { tool ->
                                tool(Modifier.weight(1f).fillMaxHeight())
                            }
                            // Pads a short last row so its tools keep the same width.
                            repeat(toolColumns - row.size) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
            }

            // The hint and details button appear only while the map is both toggled on and
            // allowed.
            if (showHeat.value && gate.allows(ProFeature.EQUITY_MAP)) Row(
                modifier = Modifier.padding(top = FloplineTokens.Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.equity_map_hint),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = FloplineType.bodySm,
                )
                // Details need a computed breakdown and a non-empty range.
                FrameAction(
                    text = stringResource(Res.string.heat_details),
                    onClick = { setDetailsOpen(true) },
                    modifier = Modifier.testTag("range-heat-details"),
                    enabled = breakdown != null && !range.isEmpty,
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.sm))

            // Captured during composition so the text callback can drop focus.
            val focusManager = LocalFocusManager.current
            // Input containing a newline is taken as a request to finish: focus clears and the
            // text keeps its previous value; any other input is stored, then parsed.
            OutlinedTextField(
                value = text.value,
                onValueChange = { typed ->
                    if ('\n' in typed) {
                        focusManager.clearFocus()
                    } else {
                        // The text is stored before parsing, so the field shows what was typed
                        // even when it does not parse; the range keeps its last valid value.
                        setText(typed)
                        // runCatching catches whatever parse throws, and the exception's message
                        // becomes the parse error.
                        runCatching { HandRange.parse(typed) }
                            .onSuccess { parsed ->
                                setRange(parsed)
                                // A successful parse moves the slider to the parsed range's share,
                                // so the slider follows typed notation.
                                setPercent((parsed.fraction * 100).toFloat())
                                setParseError(null)
                            }
                            .onFailure { setParseError(it.message) }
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
                    parseError.value
                        != null,
                supportingText = {
                    parseError.value?.let { Text(text = it) }
                },
                shape = ControlShape,
                colors = ledgerTextFieldColors(),
            )

            // The collapsed row shows the active colour or a non-default brush weight.
            val brushSummary = paintTag?.let { subrangeName(it, subrangeNames) }
                ?: if (brush != 100) "$brush%" else null

            // The summary is shown only while the section is collapsed.
            ExpandableRow(
                title = stringResource(Res.string.range_more),
                summary = brushSummary
                    .takeIf { !moreOpen },
                expanded = moreOpen,
                onToggle = { setMoreOpen(!moreOpen) },
                tag = "range-more",
            )

            // Extra controls: weight brush, colour brush, colour hint and ranking.
            if (moreOpen) {
                // The order here fixes the step index and the brush-N test tags; a brush outside
                // this list makes indexOf return -1, so no step is lit.
                val weights = listOf(100, 75, 50, 25)
                // The Pro badge sits between the label and the steps when weights are locked.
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
                        selected = if (paintTag == null) weights.indexOf(brush) else -1,
                        onSelect = { index ->
                            if (gate.allows(ProFeature.WEIGHTS)) {
                                // Picking a weight also leaves colour painting, so the next stroke
                                // paints weights again.
                                setBrush(weights[index])
                                setPaintTag(null)
                            }
                        },
                        modifier = Modifier.weight(1f).widthIn(max = 280.dp),
                        tags = weights
                            .map { "brush-$it" },
                        textStyle =
                            FloplineType.monoMd,
                    )
                }

                // Picking a colour sets paintTag; rename opens the rename dialog through the
                // screen's flag.
                ColourBrushRow(
                    paintTag =
                        paintTag,
                    names = subrangeNames,
                    onPick = setPaintTag,
                    onRename = { setRenameColours(true) },
                )

                // The colour hint shows only while a colour brush is active.
                if (paintTag != null) Text(
                    text = pointerAwareString(Res.string.colour_hint, Res.string.colour_hint_pointer),
                    style =
                        FloplineType.bodySm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // A new ranking rebuilds the range from the current percent and mode under that
                // ranking, replacing painted cells; tags are untouched. At 15% in top mode the
                // range becomes topPercent(15.0, picked).
                RankingMenu(
                    ranking = ranking,
                    onSelect = { picked ->
                        if (picked != ranking) {
                            // The host is told first, so it can store the pick; the local range is
                            // then rebuilt from it.
                            onRanking(picked)
                            val next = if (bottomMode) HandRange.bottomPercent(percent.floatValue.toDouble(), picked) else HandRange.topPercent(percent.floatValue.toDouble(), picked)
                            setRange(next)
                            setText(next.toNotation())
                            setParseError(null)
                        }
                    },
                )
            }
            Spacer(Modifier.height(FloplineTokens.Space.lg))
        }
    }
}
/**
 * [text] drawn over an invisible [widest], so the line keeps the width of its widest form.
 */
@Composable
private fun SteadyText(text: String, widest: String, style: TextStyle, color: Color) {
    // Both texts sit in one box, so its width is that of the wider one, which is the invisible
    // full-range line.
    Box {
        // The invisible line has its semantics cleared so screen readers read only the real
        // summary; both lines use maxLines 1 so their heights match.
        Text(widest, modifier = Modifier.alpha(0f).clearAndSetSemantics { }, style = style, maxLines = 1)
        Text(text, color = color, style = style, maxLines = 1)
    }
}

/** Save button of the save dialog: enabled once the name has a non-blank character. */
@Composable
private fun saveDialogConfirmButton(
    onSaveUserRange: (name: String, range: HandRange) -> Unit,
    newName: () -> String,
    setNewName: (String) -> Unit,
    range: HandRange,
    setSaveDialog: (Boolean) -> Unit,
) {
    // newName is passed as a getter, so the click and the enabled check read the current field
    // value; the name goes to onSaveUserRange as typed, and the dialog closes and the field
    // empties afterwards.
    TextButton(
        onClick = {
            onSaveUserRange(newName(), range)
            setSaveDialog(false)
            setNewName("")
        },
        enabled = newName().isNotBlank(),
        modifier = Modifier.testTag("range-save-confirm"),
    ) { Text(stringResource(Res.string.save)) }
}

@Composable
private fun saveDialogDismiss(setSaveDialog: (Boolean) -> Unit) {
    // Cancel only closes the dialog; the typed name stays.
    TextButton(onClick = { setSaveDialog(false) }) { Text(stringResource(Res.string.cancel)) }
}

@Composable
private fun saveDialogTitle() {
    Text(stringResource(Res.string.save_range_title))
}

/**
 * Builds the grid's hover text, keeps holders with the latest parameters for the gesture handlers,
 * resolves cell strings, tracks the keyboard cursor, and lays out RangeGridContent.
 */
@Composable
private fun RangeGrid(
    range: HandRange,
    breakdown: RangeBreakdown?,
    deadMask: Long,
    brush: Int,
    tags: RangeTags,
    paintTag: Subrange?,
    activePlayers: Int,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
    onHover: (String?) -> Unit = {},
    highlight: Map<Int, Color>? = null,
) {
    val colors = PokerTheme.colors
    // The cell the pointer is over; the hover text describes it.
    val hovered = remember { mutableStateOf<HandClass?>(null) }
    // The hovered class drives both the hover text here and the tint in the grid.
    val hc = hovered.value
    // Hover text is the hand, its live combo count and, when available, its equity. With no dead
    // cards the class's full count is used; otherwise only combos that touch no dead card are
    // counted.
    val hoverText = hc?.let { hand ->
        val live = if (deadMask == 0L) hand.comboCount else liveCombos(hand, deadMask)
        // Equity is shown only for hands with some fill, so out-of-range cells show none even when
        // the breakdown holds one.
        val equity = breakdown?.equity(hand)?.takeIf { range.fillOf(hand) > 0.0 }
        // The plural form follows the live count, which is also passed in as the displayed number.
        val combosText = pluralStringResource(Res.plurals.combos, live, live.toString())
        buildString {
            append("$hand · $combosText")
            if (equity != null) append(" · ${formatPercent(equity, 1)}")
        }
    }
    // Reports the hover text to the caller whenever it changes.
    LaunchedEffect(hoverText) { onHover(hoverText) }
    // Holders updated on every composition with the latest parameters.
    val currentTags = remember { mutableStateOf(tags) }
    // The pointerInput(Unit) handlers are never restarted, so they read these holders instead of
    // the captured parameters; each composition refreshes them.
    currentTags.value = tags
    val currentPaint = remember { mutableStateOf(paintTag) }
    currentPaint.value = paintTag
    val current = remember { mutableStateOf(range) }
    current.value = range
    val currentBrush = remember { mutableStateOf(brush) }
    currentBrush.value = brush
    // Strings for the cell descriptions, resolved during composition.
    val handName = rememberHandNamer()
    // Resolved here because describeCell runs in a semantics block, where composable string
    // lookups are unavailable.
    val inRange = stringResource(Res.string.cell_in_range)
    val outOfRange = stringResource(Res.string.cell_out_of_range)
    val blocked = stringResource(Res.string.cell_blocked)
    // A "{0}" placeholder is formatted in, and describeCell later replaces it with the cell's
    // weight; a fill of 0.5 has "{0}" replaced by formatPercent(0.5, 0).
    val weighted = stringResource(Res.string.cell_in_range_weight, "{0}")
    val combosAction = stringResource(Res.string.cell_combos_action)
    // Keyboard cursor position in the grid.
    val gridFocused = remember { mutableStateOf(false) }
    // The cursor starts at row 0, column 0; the key handler clamps both to 0..12.
    val cursorRow = remember { mutableIntStateOf(0) }
    val cursorCol = remember { mutableIntStateOf(0) }
    // Recomputed each composition from the row and column states, so it follows key moves on the
    // next frame.
    val cursor = HandClass.atGrid(cursorRow.intValue, cursorCol.intValue)
    // The cursor ring is drawn only in keyboard input mode, so touch and mouse users don't see it.
    val keyboardMode = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val focusColor = colors.focus

    // BoxWithConstraints gives the content maxWidth for sizing cell labels; aspectRatio(1f) makes
    // the grid square.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .testTag("range-grid"),
    ) {
        // The grid gets both plain values for drawing and holders for the gesture and key
        // handlers.
        RangeGridContent(
            cursor = cursor, onPaint = onPaint, onLongPress = onLongPress, gridFocused = gridFocused, hovered = hovered, cursorRow = cursorRow, cursorCol = cursorCol,
            current = current, currentTags = currentTags, currentBrush = currentBrush, currentPaint = currentPaint, range = range, breakdown = breakdown, colors = colors,
            tags = tags, deadMask = deadMask, highlight = highlight, blockedLine = colors.ink, paperEdge = colors.paper, keyboardMode = keyboardMode, focusColor = focusColor,
            handName = handName, blocked = blocked, outOfRange = outOfRange, weighted = weighted, inRange = inRange, brush = brush, paintTag = paintTag,
            combosAction = combosAction, subrangeColors = colors.subranges, activePlayers = activePlayers,
        )
    }
}

/**
 * A per-combo editor for one hand class: each of its combos can be struck out or weighted individually.
 */
@Composable
private fun ComboEditorDialog(
    handClass: HandClass,
    range: HandRange,
    brush: Int,
    deadMask: Long,
    onChange: (HandRange) -> Unit,
    onDismiss: () -> Unit
) {
    // All combos of the class; included keeps those with a weight above zero.
    val combos = handClass.combos()
    val included = combos.filter { range.weight(it) > 0 }
    // A slider weight for the whole class, seeded from its strongest combo (or the brush).
    var weight by remember(handClass) {
        // Seeded from the strongest included combo, or from the brush when none is included:
        // combos at 50 and 75 give 75. Keyed on the class, so the seed is taken again only when
        // another class opens, not when the range changes.
        mutableFloatStateOf((included.maxOfOrNull { range.weight(it) } ?: brush).toFloat())
    }
    // Done only dismisses; each toggle has already gone out through onChange.
    LedgerDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.exposeTestTags(),
        title = { Text(handClass.toString(), style = FloplineType.sectionLabel) },
        confirmButton = {
            Text(
                stringResource(Res.string.done),
                modifier = Modifier.clickable(onClick = onDismiss).padding(Space.sm),
                color = PokerTheme.colors.accent,
                style = FloplineType.bodyMd.copy(fontWeight = FontWeight.SemiBold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                // Counts included combos, not their weighted sum; passed as a whole double, so the
                // text shows a plain number.
                Text(combosText(combos.count { range.weight(it) > 0 }.toDouble()), style = FloplineType.bodySm, color = PokerTheme.colors.muted)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    // Moving the slider changes only the local weight; it takes effect when a
                    // combo is next switched on.
                    Slider(
                        value = weight,
                        onValueChange = { weight = it },
                        valueRange = 1f..100f,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = PokerTheme.colors.accent,
                            activeTrackColor = PokerTheme.colors.accent
                        )
                    )
                    Text("${weight.toInt()}%", style = FloplineType.monoMd, color = PokerTheme.colors.muted)
                }
                // One row per combo: toggle glyph, card label and status.
                combos.forEach { combo ->
                    val dead = Combos.mask(combo) and deadMask != 0L
                    // Current weight of this combo in the range, 0 when excluded.
                    val w = range.weight(combo)
                    // Toggling an included combo sets it to 0; toggling an excluded one sets it to
                    // the slider weight truncated, so 62.7 becomes 62.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Space.sm)
                    ) {
                        // Struck-out combos can't be actioned — they're dead once cards are known.
                        Text(
                            if (dead) "" else if (w > 0) "●" else "○",
                            modifier = Modifier
                                .clickable(enabled = !dead) { onChange(range.withComboWeight(combo, if (w > 0) 0 else weight.toInt())) }
                                .padding(Space.sm),
                            style = FloplineType.bodyMd,
                            color = PokerTheme.colors.accent
                        )
                        // Both cards of the combo as rank and suit.
                        ComboLabel(combo)
                        // Status reads blocked for a dead combo, the weight in percent when
                        // included, and folded otherwise.
                        Text(
                            if (dead) stringResource(Res.string.blocker_busy) else if (w > 0) "$w%" else stringResource(Res.string.hand_folded),
                            style = FloplineType.bodySm,
                            color = if (dead) PokerTheme.colors.negative else PokerTheme.colors.muted
                        )
                    }
                }
            }
        }
    )
}

/** One combo's two cards as colored rank + suit icon. */
@Composable
private fun ComboLabel(combo: Int) {
    // The card-face background sets the pair apart from the dialog surface.
    val colors = PokerTheme.colors
    Row(
        modifier = Modifier
            .background(colors.cardFace)
            .padding(horizontal = Space.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // High card first, then low; card.rank indexes the 13-character rank string, so it must
        // lie in 0..12.
        listOf(Combos.high(combo), Combos.low(combo)).forEach { card ->
            Text(
                "23456789TJQKA"[card.rank].toString(),
                color = colors.suit(card.suit),
                fontWeight = FontWeight.Bold
            )
            // The suit icon uses the same suit colour as the rank.
            SuitIcon(card.suit, colors.suit(card.suit), Modifier.size(12.dp))
            Spacer(Modifier.width(2.dp))
        }
    }
}

/** Exact counts read as whole numbers ("3 combos"); half-weighted ones keep one decimal (2.5). */
fun formatCombos(weighted: Double): String =
    if (weighted == kotlin.math.floor(weighted)) {
        // A whole value prints without decimals: 3.0 gives "3".
        weighted.toLong().toString()
    } else {
        // A fractional value keeps one decimal: 2.5 gives "2.5".
        formatFixed(weighted, 1)
    }

/**
 * The plural quantity is the value itself when it is whole, and 2 otherwise: 1.0 picks the
 * quantity-1 form, while 1.5 is looked up as 2 and displayed as "1.5".
 */
@Composable
fun combosText(weighted: Double): String =
    pluralStringResource(
        Res.plurals.combos,
        if (weighted == floor(weighted) && weighted < Int.MAX_VALUE) weighted.toInt() else 2,
        formatCombos(weighted)
    )

/**
 * Live combo count for a class: only combos that don't collide with a dead card in [deadMask] are counted.
 */
fun liveCombos(handClass: HandClass, deadMask: Long): Int =
    handClass.combos().count { Combos.mask(it) and deadMask == 0L }

/**
 * Selection changes the fill, the content colour and the semantic selected flag together.
 */
@Composable
private fun ToolButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Order matters: focusRing sits before clip so the clip cannot cut it off, and background and
    // clickable come after clip so the fill and ripple follow ControlShape. Padding comes last, so
    // the whole padded area takes clicks while still reaching at least Sizes.target in height.
    Row(
        modifier = modifier
            .heightIn(min = Sizes.target)
            .focusRing(FloplineTokens.Radius.control)
            .clip(ControlShape)
            .background(if (selected) PokerTheme.colors.selected else PokerTheme.colors.tonal)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = FloplineTokens.Space.sm, vertical = FloplineTokens.Space.xs),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons and ToolLabel read LocalContentColor, so providing it here makes them follow the
        // selected state.
        CompositionLocalProvider(
            LocalContentColor provides if (selected) PokerTheme.colors.onSelected else PokerTheme.colors.ink,
            content = { content() },
        )
    }
}

/**
 * Takes its colour from LocalContentColor, so inside a ToolButton the label follows selection; it
 * wraps to at most two centred lines.
 */
@Composable
internal fun ToolLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        // Zero-width space lets the label wrap after hyphens.
        text = text.replace("-", "-\u200B"),
        modifier = modifier,
        color = LocalContentColor.current,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = FloplineType.labelLg,
    )
}

/**
 * A 1dp diagonal from the bottom-left corner to the top-right corner across the draw area.
 */
private fun DrawScope.strikeThrough(color: Color) {
    drawLine(
        color = color,
        start = Offset(0f, size.height),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx(),
    )
}

/**
 * A preset menu entry whose click is combined by the keyboard modifiers held at press time.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PresetItem(
    text: String,
    tag: String,
    onPick: (Combine) -> Unit,
    indent: Boolean = false,
    // Non-null on user-saved presets only.
    onDelete: (() -> Unit)? = null,
) {
    // The window's live modifier state is the fallback when no press was captured, as when the
    // item is activated without a pointer press.
    val window = LocalWindowInfo.current
    // Desktop-pointer UI flag; gates the trailing slot.
    val pointerUi = LocalPointerUi.current
    // Tracks the keyboard modifier state at the moment of the most recent
    // press on this item. DropdownMenuItem only forwards `onClick`, which
    // carries no event — so modifiers are captured on press through
    // `PointerEventPass.Initial`, before the menu item's own click handling.
    val pressKeys = remember { arrayOfNulls<PointerKeyboardModifiers>(1) }

    // Muted colour for the delete icon.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The captured keys are read and then cleared, so a later activation cannot reuse a stale
    // press.
    DropdownMenuItem(
        onClick = {
            val keys = pressKeys[0] ?: window.keyboardModifiers
            pressKeys[0] = null
            // No modifiers → replace, Shift → subtract, Ctrl / Meta → add.
            val combine = when {
                // Shift is tested first, so Shift with Ctrl subtracts.
                keys.isShiftPressed -> Combine.SUBTRACT
                keys.isCtrlPressed || keys.isMetaPressed -> Combine.ADD
                else -> Combine.REPLACE
            }
            onPick(combine)
        },
        // Built-in entries get no trailing slot on pointer UIs.
        trailingIcon = if (pointerUi && onDelete == null) null else {
            {
                // On touch UIs built-in entries still get a trailing slot, left empty; only user
                // entries get the delete button.
                if (onDelete != null) {
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier
                            .size(20.dp)
                            .testTag("$tag-delete"),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = "Delete",
                            tint = muted,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        },
        text = {
            Text(
                text,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = if (indent) Color.Gray else MaterialTheme.colorScheme.onSurface,
            )
        },
        modifier = Modifier
            // Capture press modifiers before the menu item consumes the event.
            .pointerInput(Unit) {
                // The loop runs for the lifetime of the pointerInput block and never consumes
                // events, so the menu item still receives its click.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each event before the menu item's own handling.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        when (event.type) {
                            PointerEventType.Press -> pressKeys[0] = event.keyboardModifiers
                            PointerEventType.Release -> pressKeys[0] = null
                            else -> Unit
                        }
                    }
                }
            }
            .testTag(tag),
    )
}

@Composable
private fun ColumnScope.userItem(
    user: NamedRange,
    indent: Boolean,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    onDeleteUserRange: (String) -> Unit,
) {
    // The notation is parsed once per saved range; a failure yields null, and picking the entry
    // then leaves the range unchanged.
    val parsed = remember(user) { runCatching { HandRange.parse(user.notation) }.getOrNull() }
    // Short leaf labels for grouped user ranges — see [RangePresets.leafOf].
    val shortLabel = RangePresets.leafOf(user.name)
    val pickHandler = remember(parsed) {
        { combine: Combine ->
            if (parsed != null) {
                // The combine mode decides how the saved range joins the current one.
                range.value = combine.apply(range.value, parsed)
                text.value = range.value.toNotation()
                parseError.value = ""
                percent.floatValue = (range.value.size.toFloat() / 1326f).coerceIn(0f, 1f)
                // This handler closes the menu for every combine mode.
                presetsOpen.value = false
            }
        }
    }
    PresetItem(
        text = shortLabel,
        tag = "user-range-${user.name}",
        onPick = pickHandler,
        indent = indent,
        onDelete = { onDeleteUserRange(user.name) },
    )
}

private fun setParseError(parseErrorState: MutableState<String?>, s: String?) {
    parseErrorState.value = s
}

private fun getPercent(percentState: MutableFloatState): Float {
    return percentState.floatValue
}

private fun setPercent(percentState: MutableFloatState, f: Float) {
    percentState.floatValue = f
}

private fun getRange(rangeState: MutableState<HandRange>): HandRange {
    return rangeState.value
}

private fun setRange(rangeState: MutableState<HandRange>, r: HandRange) {
    rangeState.value = r
}

private fun setText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun setTags(tagsState: MutableState<RangeTags>, t: RangeTags) {
    tagsState.value = t
}

private fun setPaintTag(paintTagState: MutableState<Subrange?>, subrange: Subrange?) {
    paintTagState.value = subrange
}

private fun setHoverReadout(hoverReadoutState: MutableState<String?>, s: String?) {
    hoverReadoutState.value = s
}

/**
 * The same four-part sync as the screen's local setFromGrid, for helpers that receive the raw
 * holders.
 */
private fun setFromGrid(rangeState: MutableState<HandRange>, textState: MutableState<String>, parseErrorState: MutableState<String?>, percentState: MutableFloatState, r: HandRange) {
    setRange(rangeState, r)
    setText(textState, r.toNotation())
    setParseError(parseErrorState, null)
    setPercent(percentState, (r.fraction * 100).toFloat())
}

/**
 * The text is always stored first; on a RangeParseException the range keeps its previous value and
 * the error shows the exception's token, while any other exception propagates to the caller.
 */
private fun applyNotation(textState: MutableState<String>, rangeState: MutableState<HandRange>, percentState: MutableFloatState, parseErrorState: MutableState<String?>, s: String) {
    setText(textState, s)
    try {
        // The range is written before the percent, so getRange in the next step reads the new
        // range.
        setRange(rangeState, HandRange.parse(s))
        setPercent(percentState, (getRange(rangeState).fraction * 100).toFloat())
        setParseError(parseErrorState, null)
    } catch (e: RangeParseException) {
        // The error holds the offending token, not a full message; parseErrorText wraps a token in
        // the parse-error string.
        setParseError(parseErrorState, e.token)
    }
}

private fun getLatest(latestState: State<Function2<HandRange, RangeTags, Unit>>): Function2<HandRange, RangeTags, Unit>{
    return latestState.value
}

private fun getOutside(outsideState: State<Pair<HandRange, RangeTags>>): Pair<HandRange, RangeTags> {
    return outsideState.value
}

private fun getBrush(brushState: MutableState<Int>): Int{
    return brushState.value
}

internal fun setBrush(brushState: MutableState<Int>, i: Int){
    brushState.value = i
}

private fun getBottomMode(bottomModeState: MutableState<Boolean>): Boolean{
    return bottomModeState.value
}

private fun setBottomMode(bottomModeState: MutableState<Boolean>, z: Boolean){
    bottomModeState.value = z
}

private fun getGroupsOpen(groupsOpenState: MutableState<Boolean>): Boolean{
    return groupsOpenState.value
}

private fun setGroupsOpen(groupsOpenState: MutableState<Boolean>, z: Boolean){
    groupsOpenState.value = z
}

private fun getDetailsOpen(detailsOpenState: MutableState<Boolean>): Boolean{
    return detailsOpenState.value
}

private fun setDetailsOpen(detailsOpenState: MutableState<Boolean>, z: Boolean){
    detailsOpenState.value = z
}

private fun getComboEditor(comboEditorState: MutableState<HandClass?>): HandClass?{
    return comboEditorState.value
}

private fun setComboEditor(comboEditorState: MutableState<HandClass?>, hc: HandClass?){
    comboEditorState.value = hc
}

private fun getShowHeat(showHeatState: MutableState<Boolean>): Boolean{
    return showHeatState.value
}

private fun setShowHeat(showHeatState: MutableState<Boolean>, z: Boolean){
    showHeatState.value = z
}

private fun getBreakdown(breakdownState: MutableState<RangeBreakdown?>): RangeBreakdown?{
    return breakdownState.value
}

private fun setBreakdown(breakdownState: MutableState<RangeBreakdown?>, breakdown: RangeBreakdown?){
    breakdownState.value = breakdown
}

private fun getHeatLoading(heatLoadingState: MutableState<Boolean>): Boolean{
    return heatLoadingState.value
}

private fun setHeatLoading(heatLoadingState: MutableState<Boolean>, z: Boolean){
    heatLoadingState.value = z
}

private fun getPresetsOpen(presetsOpenState: MutableState<Boolean>): Boolean{
    return presetsOpenState.value
}

private fun setPresetsOpen(presetsOpenState: MutableState<Boolean>, z: Boolean){
    presetsOpenState.value = z
}

private fun getSaveDialog(saveDialogState: MutableState<Boolean>): Boolean{
    return saveDialogState.value
}

private fun setSaveDialog(saveDialogState: MutableState<Boolean>, z: Boolean){
    saveDialogState.value = z
}

private fun getNewName(newNameState: MutableState<String>): String{
    return newNameState.value
}

private fun setNewName(newNameState: MutableState<String>, s: String){
    newNameState.value = s
}

private fun getMoreOpen(moreOpenState: MutableState<Boolean>): Boolean{
    return moreOpenState.value
}

private fun setMoreOpen(moreOpenState: MutableState<Boolean>, z: Boolean){
    moreOpenState.value = z
}

private fun getHovered(hoveredState: MutableState<HandClass?>): HandClass?{
    return hoveredState.value
}

internal fun setHovered(hoveredState: MutableState<HandClass?>, hc: HandClass?){
    hoveredState.value = hc
}

internal fun getCurrentTags(currentTagsState: MutableState<RangeTags>): RangeTags{
    return currentTagsState.value
}

private fun setCurrentTags(currentTagsState: MutableState<RangeTags>, tags: RangeTags){
    currentTagsState.value = tags
}

internal fun getCurrentPaint(currentPaintState: MutableState<Subrange>): Subrange{
    return currentPaintState.value
}

private fun setCurrentPaint(currentPaintState: MutableState<Subrange>, sub: Subrange){
    currentPaintState.value = sub
}

internal fun getCurrent(currentState: MutableState<HandRange>): HandRange{
    return currentState.value
}

private fun setCurrent(currentState: MutableState<HandRange>, range: HandRange){
    currentState.value = range
}

internal fun getCurrentBrush(currentBrushState: MutableState<Int>): Int{
    return currentBrushState.value
}

private fun setCurrentBrush(currentBrushState: MutableState<Int>, i: Int){
    currentBrushState.value = i
}

private fun getGridFocused(gridFocusedState: MutableState<Boolean>): Boolean{
    return gridFocusedState.value
}

private fun setGridFocused(gridFocusedState: MutableState<Boolean>, z: Boolean){
    gridFocusedState.value = z
}

internal fun getCursorRow(cursorRowState: MutableIntState): Int{
    return cursorRowState.intValue
}

internal fun setCursorRow(cursorRowState: MutableIntState, i: Int){
    cursorRowState.intValue = i
}

internal fun getCursorCol(cursorColState: MutableIntState): Int{
    return cursorColState.intValue
}

internal fun setCursorCol(cursorColState: MutableIntState, i: Int){
    cursorColState.intValue = i
}

private fun getWeight(weightState: MutableFloatState): Float{
    return weightState.floatValue
}

private fun setWeight(weightState: MutableFloatState, f: Float){
    weightState.floatValue = f
}

private fun onRangeChangedIgnored(unusedNotation: String, unusedRange: HandRange) {
}

private fun onNotationInput(it: String) {
}

private fun onHandRankingPicked(it: HandRanking) {
}

private fun onListPicked(it: List<*>) {
}

private fun onRangeTagsChangedIgnored(unusedRange: HandRange, unusedTags: RangeTags) {
}

/**
 * A grid paint: the range sync plus the new tags.
 */
private fun onGridSelection(rangeState: MutableState<HandRange>, textState: MutableState<String>, parseErrorState: MutableState<String?>, percentState: MutableFloatState, tagsState: MutableState<RangeTags>, r: HandRange, t: RangeTags) {
    setFromGrid(rangeState, textState, parseErrorState, percentState, r)
    setTags(tagsState, t)
}

private fun applyComboHand(hc: HandClass, comboEditorState: MutableState<HandClass?>) {
    setComboEditor(comboEditorState, hc)
}

/** Opens the suit-combo editor for [hc] only when the Pro gate allows it. */
private fun openComboEditor(gate: ProGate, comboEditorState: MutableState<HandClass?>, hc: HandClass) {
    gate.run(ProFeature.SUIT_COMBOS) { applyComboHand(hc, comboEditorState) }
}

private fun onHoverReadout(hoverReadoutState: MutableState<String?>, it: String?) {
    setHoverReadout(hoverReadoutState, it)
}

private fun onClearSemantics(semantics: SemanticsPropertyReceiver) {
}

/**
 * Index 1 is the second segment, which is bottom, matching the order of the segmented control's
 * options.
 */
private fun onBottomModeToggled(bottomModeState: MutableState<Boolean>, it: Int) {
    setBottomMode(bottomModeState, it == 1)
}

@Composable
private fun presetsMenuBox(
    presetsOpen: MutableState<Boolean>,
    userRanges: List<NamedRange>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    onDeleteUserRange: (String) -> Unit,
    openFolders: SnapshotStateMap<String, Boolean>,
    saveDialog: MutableState<Boolean>,
    m: Modifier,
) {
    // The button and its menu share one box, so the menu opens from the button's position.
    Box(m, Alignment.TopStart) {
        // The button only opens the menu; each entry applies its own change.
        ToolButton(
            { presetsOpen.value = true },
            Modifier.fillMaxSize().testTag("range-presets"),
        ) {
            Text(
                "≣\n preset",
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }
        // The menu is shown while presetsOpen is true; dismissing it clears the flag.
        LedgerMenu(
            expanded = presetsOpen.value,
            onDismissRequest = { presetsOpen.value = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            // The menu content works on the same holders as the rest of the editor.
            PresetsLedgerContent(
                userRanges = userRanges,
                range = range,
                text = text,
                parseError = parseError,
                percent = percent,
                presetsOpen = presetsOpen,
                onDeleteUserRange = onDeleteUserRange,
                openFolders = openFolders,
                saveDialog = saveDialog,
            )
        }
    }
}

@Composable
private fun ColumnScope.groupMenuItems(
    groupsOpen: MutableState<Boolean>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
) {
    // Disabled header item above the group entries
    DropdownMenuItem(
        text = { AllGroupsLabel() },
        onClick = {},
        enabled = false,
    )
    // A group is added to the current range with HandRange's + operator rather than replacing it;
    // the menu closes first, then the text, percent and error resync.
    RangeGroup.entries.forEach { group ->
        DropdownMenuItem(
            text = { Text(groupName(group)) },
            modifier = Modifier.testTag("group-${group.name}"),
            onClick = {
                groupsOpen.value = false
                setFromGrid(range, text, parseError, percent, range.value + group.range)
            },
        )
    }
}

/**
 * The presets menu: built-in presets, the user's ranges (loose ones first, then one collapsible
 * entry per folder), invert and save. It works on the editor's own state holders.
 */
@Composable
private fun ColumnScope.PresetsLedgerContent(
    userRanges: List<NamedRange>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    onDeleteUserRange: (String) -> Unit,
    openFolders: SnapshotStateMap<String, Boolean>,
    saveDialog: MutableState<Boolean>,
) {
    // Two disabled items at the top carry the presets note and the combine hint.
    DropdownMenuItem(text = { ComposableSingletonsRangeEditorScreenKt.presetsNoteText() }, enabled = false, onClick = {})
    DropdownMenuItem(text = { ComposableSingletonsRangeEditorScreenKt.presetsCombineHintText() }, enabled = false, onClick = {})
    // Each built-in preset is parsed once and kept; its label shows the preset's share of all
    // combos at 0 decimals.
    RangePresets.BUILT_IN.forEachIndexed { i, preset ->
        val presetRange = remember(preset) { HandRange.parse(preset.notation) }
        PresetItem(
            text = stringResource(preset.name) + " · " + formatPercent(presetRange.fraction, 0),
            tag = "preset-$i",
            onPick = { combine -> presetCombine(presetRange, range, text, parseError, percent, presetsOpen, combine) },
        )
    }
    // The divider appears only when there are saved ranges to separate.
    if (userRanges.isNotEmpty()) HorizontalDivider()
    // Folders are derived from the saved names and recomputed only when the list changes.
    val folders = remember(userRanges) { RangePresets.folders(userRanges) }
    // Ranges whose name has no folder come first, unindented.
    userRanges.filter { RangePresets.folderOf(it.name) == null }.forEach { u ->
        PresetsUserItem(u, false, range, text, parseError, percent, presetsOpen, onDeleteUserRange)
    }
    // Each folder row shows an arrow for its state and the number of ranges inside; clicking flips
    // its entry in openFolders.
    folders.forEach { folder ->
        val inside = userRanges.filter { RangePresets.folderOf(it.name) == folder }
        // A folder never toggled has no key and reads as closed.
        val open = openFolders[folder] == true
        DropdownMenuItem(
            text = { Text((if (open) "▾ " else "▸ ") + folder + " · " + inside.size, fontWeight = FontWeight.SemiBold) },
            onClick = { openFolders[folder] = !open },
            modifier = Modifier.testTag("folder-$folder"),
        )
        // An open folder lists its ranges indented below its row.
        if (open) inside.forEach { u ->
            PresetsUserItem(u, true, range, text, parseError, percent, presetsOpen, onDeleteUserRange)
        }
    }
    // Invert and save sit below a divider after all presets.
    HorizontalDivider()
    // Invert replaces the range with its complement and resyncs text, percent and error.
    DropdownMenuItem(
        text = { ComposableSingletonsRangeEditorScreenKt.invertRangeText() },
        onClick = {
            presetsOpen.value = false
            setFromGrid(range, text, parseError, percent, getRange(range).inverted())
        },
        modifier = Modifier.testTag("range-invert"),
    )
    // Save is disabled on an empty range; it closes the menu and raises the screen's save-dialog
    // flag through the shared holder.
    DropdownMenuItem(
        text = { ComposableSingletonsRangeEditorScreenKt.saveRangeText() },
        enabled = !getRange(range).isEmpty,
        onClick = {
            presetsOpen.value = false
            saveDialog.value = true
        },
        modifier = Modifier.testTag("range-save"),
    )
}

/** One saved range in the presets menu; picking it combines it into the range. */
@Composable
private fun PresetsUserItem(
    user: NamedRange,
    indent: Boolean,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    onDeleteUserRange: (String) -> Unit,
) {
    // Notation that fails to parse yields null, and picking that entry then changes nothing.
    val parsed = remember(user) { runCatching { HandRange.parse(user.notation) }.getOrNull() }
    // Picking runs presetCombine, so the modifier-key rules and the menu-closing rule match those
    // of the built-in presets.
    PresetItem(
        text = RangePresets.leafOf(user.name),
        tag = "user-range-${user.name}",
        onPick = { combine -> presetCombine(parsed, range, text, parseError, percent, presetsOpen, combine) },
        indent = indent,
        onDelete = { onDeleteUserRange(user.name) },
    )
}

/** The disabled header above the group entries. */
@Composable
private fun AllGroupsLabel() {
    // The disabled header above the group entries.
    ComposableSingletonsRangeEditorScreenKt.groupsHintText()
}

// Groups box: stacks the groups toggle button over the groups menu it opens.
@Composable
private fun RangeEditorGroupsBox(
    groupsOpen: MutableState<Boolean>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    modifier: Modifier
) {
    // The button and its menu share one box, so the menu opens from the button.
    Box(modifier) {
        // The button only opens the menu.
        ToolButton(
            onClick = { groupsOpen.value = true },
            modifier = Modifier
                .fillMaxSize()
                .testTag("range-groups")
        ) {
            // The label ends with a down arrow to mark it as a menu.
            ToolLabel(stringResource(Res.string.groups) + " ▾")
        }
        // The menu is shown while groupsOpen is true; dismissing it clears the flag.
        LedgerMenu(
            expanded = groupsOpen.value,
            onDismissRequest = { groupsOpen.value = false },
            modifier = Modifier.exposeTestTags()
        ) {
            // Group items write through the same holders as the rest of the editor.
            groupMenuItems(
                groupsOpen = groupsOpen,
                range = range,
                text = text,
                parseError = parseError,
                percent = percent
            )
        }
    }
}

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
    // Delegates to the shared holder, so the click below writes the screen's toggle.
    var shown by showHeat
    // The stored toggle can stay true after access is lost, so the selected look needs both the
    // toggle and the gate.
    val reallyShown = shown && gate.allows(ProFeature.EQUITY_MAP)
    // The click goes through gate.run, and the flip happens only in the block the gate runs; the
    // lambda is rebuilt only when the gate object changes.
    ToolButton(
        modifier = m.testTag("range-heat"),
        onClick = remember(gate) { { gate.run(ProFeature.EQUITY_MAP) { shown = !shown } } },
        selected = reallyShown,
    ) {
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The badge is shown above the label while the map is locked.
            if (!gate.allows(ProFeature.EQUITY_MAP)) {
                ProBadge(Modifier.padding(bottom = FloplineTokens.Space.xxs))
            }
            ToolLabel(stringResource(Res.string.equity_map))
        }
        // Loading indicator in a fixed-size slot.
        if (shown) {
            // The 14dp slot is reserved whenever the map is on, spinner or not, so the label does
            // not shift when loading starts or ends.
            Spacer(Modifier.width(FloplineTokens.Space.xs))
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

// The range editor's paste, copy and clear buttons, the parse error text, and the handlers for
// typed text, weight picks, paint tags and ranking changes.

@Composable
private fun pasteButton(
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    textState: MutableState<String>,
    rangeState: MutableState<HandRange>,
    percentState: MutableFloatState,
    parseErrorState: MutableState<String?>,
    modifier: Modifier,
) {
    // An empty clipboard does nothing; pasted text goes through applyNotation, so text that does
    // not parse still lands in the field with an error.
    ToolButton(
        onClick = {
            clipboard.getText()?.text?.let {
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
    // Copies the current range's notation, then shows the copied toast.
    ToolButton(
        onClick = {
            clipboard.setText(androidx.compose.ui.text.AnnotatedString(getRange(rangeState).toNotation()))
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
    // Clearing empties the range and resyncs the text and slider; the sub-range tags are not
    // touched.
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

/**
 * Newlines are stripped and the rest applied; focus clears only if any were removed, so "AA\n"
 * applies "AA" and ends editing.
 */
private fun onTextTyped(
    focusManager: androidx.compose.ui.focus.FocusManager,
    textState: MutableState<String>,
    rangeState: MutableState<HandRange>,
    percentState: MutableFloatState,
    parseErrorState: MutableState<String?>,
    typed: String,
) {
    val stripped = typed.replace("\n", "")
    if (stripped.length != typed.length) focusManager.clearFocus()
    applyNotation(textState, rangeState, percentState, parseErrorState, stripped)
}

@Composable
private fun parseErrorText(parseErrorState: MutableState<String?>) {
    // A null error renders as empty text rather than removing the line.
    Text(
        text = parseErrorState.value?.let { stringResource(Res.string.range_parse_error, it) } ?: "",
    )
}

/**
 * The 100% step applies directly; any other step runs only through the weights gate.
 */
private fun onWeightPicked(
    weights: List<Int>,
    gate: com.selrefen.pokercalc.ui.pro.ProGate,
    brushState: MutableState<Int>,
    paintTagState: MutableState<Subrange?>,
    i: Int,
) {
    val w = weights[i]
    val pick: () -> Unit = {
        brushState.value = w
        setPaintTag(paintTagState, null)
    }
    if (w == 100) pick() else gate.run(ProFeature.WEIGHTS, pick)
}

private fun onPaintTagChanged(
    paintTagState: MutableState<Subrange?>,
    subrange: Subrange?,
) {
    setPaintTag(paintTagState, subrange)
}

/**
 * Rebuilds the range for a new ranking only while it is still the slider's own output, so hand
 * edits survive a ranking change.
 */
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
        if (getBottomMode(bottomModeState)) {
            HandRange.bottomPercent(getPercent(percentState).toDouble(), r)
        } else {
            HandRange.topPercent(getPercent(percentState).toDouble(), r)
        }
    }
    // The range counts as slider output when it equals what the percent and mode give under the
    // old ranking; at 20% top, a range painted since then differs and stays. An empty range is
    // excluded.
    if (!rangeState.value.isEmpty() && rangeState.value == rangeForSlider(currentRanking)) {
        val next = rangeForSlider(newRanking)
        rangeState.value = next
        textState.value = next.toNotation()
        parseErrorState.value = null
    }
    // The host is told about the new ranking whether or not the range changed.
    onRanking(newRanking)
}

// Side of the tag corner mark (capped at 30% of the cell) and width of its edge line.
private val UserTagSize = 7.dp
private val UserTagEdge = 1.dp

// Text callback that ignores its input.
private val IgnoreText: (String) -> Unit = { }

/**
 * Body of the save dialog: the name field, the folder hint and one chip per existing folder.
 */
@Composable
private fun SaveRangeDialogBody(userRanges: List<NamedRange>, newName: MutableState<String>) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val currentNewName by newName
        // Remembered so the field keeps the same callback across recompositions.
        val onNameChange = remember {
            { value: String -> newName.value = value }
        }
        LedgerField(
            value = currentNewName,
            onValueChange = onNameChange,
            label = stringResource(Res.string.range_name),
            textStyle = FloplineType.bodyLg,
            keyboardOptions = doneKeyboardOptions(),
            keyboardActions = rememberDoneKeyboardActions(),
            modifier = Modifier.keyboardField().testTag("range-save-name"),
        )

        Text(
            text = stringResource(Res.string.range_folder_hint),
            style = FloplineType.bodySm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = FloplineTokens.Space.xs),
        )
        // Folders are derived from the saved ranges and recomputed only when the list changes.
        val folders = remember(userRanges) { RangePresets.folders(userRanges) }
        if (folders.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(top = FloplineTokens.Space.xs),
                horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
            ) {
                // A chip replaces the whole name with the folder followed by "/", so the user
                // types the leaf name next; chips are never drawn as selected.
                folders.forEach { folder ->
                    FilterChip(
                        selected = false,
                        onClick = { newName.value = "$folder/" },
                        label = { Text(folder) },
                    )
                }
            }
        }
    }
}

/**
 * Tracks keyboard focus of the grid; while focused, the cursor cell is shown as hovered.
 */
private fun RangeEditorOnFocus(gridFocused: MutableState<Boolean>, hovered: MutableState<HandClass?>, cursor: HandClass, focusState: FocusState) {
    // Gaining focus puts the hover on the cursor cell so the readout describes it; losing focus
    // clears the hover even if the pointer is over a cell.
    gridFocused.value = focusState.isFocused
    hovered.value = if (focusState.isFocused) cursor else null
}

/**
 * Tag mark: a filled triangle in the top-left corner of the cell with a thin line along its
 * diagonal edge.
 */
private fun DrawScope.drawTagCorner(tagColor: Color, paperEdge: Color) {
    // The mark is 7dp or 30% of the cell's shorter side, whichever is smaller: a 20dp cell gives
    // 6dp and a 40dp cell gives 7dp.
    val m = min(UserTagSize.toPx(), size.minDimension * 0.3f)
    // A right triangle whose legs run along the top and left edges.
    val mark = Path().apply {
        moveTo(0f, 0f)
        lineTo(m, 0f)
        lineTo(0f, m)
        close()
    }
    drawPath(mark, tagColor)
    // The line along the diagonal edge separates the mark from the cell colour.
    drawLine(
        color = paperEdge,
        start = Offset(m, 0f),
        end = Offset(0f, m),
        strokeWidth = UserTagEdge.toPx(),
    )
}

/**
 * Content first, so the strike lies on top of the label.
 */
private fun ContentDrawScope.drawStruckContent(strike: Color) {
    drawContent()
    strikeThrough(strike)
}

// The range editor's drawing and semantics helpers: the grid's live-breakdown bars, the hover
// tint and cursor ring, and the cell semantics with its click and long-click actions.

private fun DrawScope.drawLiveBreakdown(cells: List<Color>, liveCount: Int) {
    // Vertical bands from left to right, one per colour in first-seen order, each as wide as its
    // share of the live combos: lit red, red, blue with 6 live gives red 2/6 and blue 1/6 of the
    // width, leaving the rest bare.
    var x = 0f
    cells.groupingBy { it }.eachCount()
        .forEach { (color, n) ->
            val w = size.width * n / liveCount
            drawRect(color, topLeft = Offset(x, 0f), size = Size(w, size.height))
            x += w
        }
}

/**
 * A 6% wash of the strike colour over the content.
 */
private fun ContentDrawScope.drawHoverTint(strike: Color) {
    drawContent()
    drawRect(strike.copy(alpha = 0.06f))
}

/** Fill indicator: an [onBg] outline for a fully-in cell without a step,
 *  a [focusColor] outline otherwise. */
private fun ContentDrawScope.drawCursorRing(
    fill: Float,
    step: Int?,
    onBg: Color,
    focusColor: Color,
) {
    // A fully-filled cell with no equity step gets the ring in its text colour; any other gets the
    // focus colour. Fill 1 without step uses onBg, while fill 0.5 uses focusColor.
    drawContent()
    drawRect(
        color = if (fill >= 1f && step == null) onBg else focusColor,
        style = Stroke(2.dp.toPx()),
    )
}

/** Screen-reader / a11y semantics for one matrix cell. */
@Suppress("LongParameterList")
private fun SemanticsPropertyReceiver.describeCell(
    handName: (HandClass) -> String,
    hc: HandClass,
    liveCount: Int,
    blocked: String,
    fill: Float,
    outOfRange: String,
    weighted: String,
    inRange: String,
    combosAction: String,
    range: HandRange,
    tags: RangeTags,
    brush: Int,
    paintTag: Subrange?,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
) {
    // The hand name is the label, and the state description adds the fill.
    contentDescription = handName(hc)
    // Blocked is tested first, so a cell with no live combos reads blocked even when it is in the
    // range; a fill of 0.75 reads as the weighted string with its percent at 0 decimals.
    stateDescription = when {
        liveCount == 0 -> blocked
        fill <= 0f -> outOfRange
        fill < 1f -> weighted.replace("{0}", formatPercent(fill.toDouble(), 0))
        else -> inRange
    }
    // Any fill counts as selected for accessibility services.
    selected = fill > 0f
    // The click action makes a PaintStroke from the current range, tags, brush and colour and
    // applies it to this one cell, the same path Space and Enter take.
    onClick {
        val s = PaintStroke(hc, range, tags, brush, paintTag)
        s.apply(hc)
        onPaint(s.range, s.tags)
        true
    }
    // The long-click action carries the combos label and opens the same combo editor path as a
    // long press.
    onLongClick(label = combosAction) {
        onLongPress(hc)
        true
    }
}

// Lays out the 13 by 13 hand grid with its cell backgrounds, labels and states.
@Composable
private fun BoxWithConstraintsScope.RangeGridContent(
    range: HandRange,
    breakdown: RangeBreakdown?,
    colors: PokerColors,
    tags: RangeTags,
    subrangeColors: List<Color>,
    deadMask: Long,
    highlight: Map<Int, Color>?,
    activePlayers: Int,
    blockedLine: Color,
    paperEdge: Color,
    focusColor: Color,
    combosAction: String,
    blocked: String,
    outOfRange: String,
    weighted: String,
    inRange: String,
    handName: (HandClass) -> String,
    cursor: HandClass,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
    keyboardMode: Boolean,
    current: MutableState<HandRange>,
    currentTags: MutableState<RangeTags>,
    currentBrush: MutableState<Int>,
    currentPaint: MutableState<Subrange?>,
    brush: Int,
    paintTag: Subrange?,
    cursorRow: MutableIntState,
    cursorCol: MutableIntState,
    gridFocused: MutableState<Boolean>,
    hovered: MutableState<HandClass?>,
) {
    // Side of one cell; label sizes scale from it.
    val cell = maxWidth / 13
    // onFocusChanged and onKeyEvent sit before focusable() so they observe that focus target. Both
    // pointerInput blocks are keyed on Unit and never restart, so they work through the holders.
    Column(
        Modifier
            .fillMaxSize()
            .onFocusChanged { RangeEditorOnFocus(gridFocused, hovered, cursor, it) }
            .onKeyEvent(
                KeyNavigationHandler(cursor, onPaint, onLongPress, cursorRow, cursorCol, hovered,
                    current, currentTags, currentBrush, currentPaint)
            )
            .focusable()
            .testTag("range-grid-keys")
            .pointerInput(Unit, RangePaintHandler(
                onLongPress, onPaint, current, currentTags, currentBrush, currentPaint
            ))
            .pointerInput(Unit, RangeHoverHandler(onLongPress, hovered)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows and columns from 0 to 12; HandClass.atGrid maps each position to its class, and the
        // diagonal uses the pair cell colour.
        repeat(13) { row ->
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                repeat(13) { col ->
                    val hc = HandClass.atGrid(row, col)
                    // Share of the class in the range, from 0 to 1.
                    val fill = range.fillOf(hc).toFloat()
                    // Equity is looked up only for filled cells.
                    val eq = if (fill > 0f) breakdown?.equity(hc) else null
                    val base = if (row == col) colors.cellPair else colors.cell
                    // The hand kind at this position picks the fill palette in weighted().
                    val kind = HandKind.atGrid(row, col)
                    // Colour of the dominant tag on filled cells.
                    val tagColor = if (fill > 0f)
                        // subrangeColors is indexed by the tag's ordinal, so it needs one colour
                        // per Subrange value.
                        tags.dominantTag(hc, range)?.let { subrangeColors[it.ordinal] }
                    else null
                    // An equity step, when present, picks the cell from colors.steps.
                    val step = eq?.let { equityStep(it, activePlayers) }
                    // With no dead cards the class's full count is used without checking each
                    // combo.
                    val live = if (deadMask == 0L) hc.comboCount else liveCombos(hc, deadMask)
                    // Highlight colours of the combos that are in range and not dead.
                    val lit = if (highlight != null && fill > 0f && live > 0)
                        // highlight is keyed by combo; only combos in the range that touch no dead
                        // card contribute a colour.
                        hc.combos().asList().mapNotNull { c ->
                            highlight[c]?.takeIf { range.contains(c) && (Combos.mask(c) and deadMask) == 0L }
                        }
                    else emptyList()
                    // Most frequent highlight colour; ties keep the first one counted.
                    val litMain = lit.groupingBy { it }.eachCount()
                        .maxByOrNull { it.value }?.key
                    // In highlight mode a filled, live cell shows the unlit base with coloured
                    // bands instead of its weight or equity colour.
                    val filtering = highlight != null && fill > 0f && live > 0
                    // Precedence: empty cell, then highlight mode, then equity step, then weight
                    // colour.
                    val bg = when {
                        fill <= 0f -> base
                        filtering -> colors.unlit(base)
                        step != null -> colors.steps[step]
                        else -> colors.weighted(fill.toDouble(), kind)
                    }
                    // The text contrasts with the main highlight colour when lit combos are at
                    // least half the live ones: 2 lit of 4 live gives 4 ≥ 4, so yes; 1 of 4 does
                    // not.
                    val onBg = when {
                        fill <= 0f -> MaterialTheme.colorScheme.onSurfaceVariant
                        litMain != null && lit.size * 2 >= live -> colors.textOn(litMain)
                        filtering -> colors.textOn(bg)
                        step != null -> colors.onStep(step)
                        else -> colors.onWeighted(fill.toDouble(), kind)
                    }
                    // Line colour for struck and hovered cells.
                    val strike = if (fill > 0f && step == null) onBg else blockedLine
                    // Padding before background leaves a 0.5dp margin around every cell, so
                    // neighbours are split by a 1dp gap.
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            .padding(0.5.dp)
                            .background(bg)
                            .let { m ->
                                if (tagColor != null) {
                                    // drawBehind paints the corner mark over the background and
                                    // under the label.
                                    m.drawBehind { drawTagCorner(tagColor, paperEdge) }
                                } else m
                            }
                            // Cells without live combos are faded and struck through.
                            .then(
                                if (live == 0) Modifier.alpha(0.35f)
                                    .drawWithContent { drawStruckContent(strike) }
                                else Modifier
                            )
                            .let { m ->
                                if (highlight == null || fill <= 0f || live <= 0 || lit.isEmpty()) m
                                else m.drawBehind { drawLiveBreakdown(lit, live) }
                            }
                            .then(
                                if (hc == getHovered(hovered)) Modifier
                                    .drawWithContent { drawHoverTint(strike) }
                                else Modifier
                            )
                            // Keyboard cursor ring while the grid has focus.
                            .then(
                                if (getGridFocused(gridFocused) && keyboardMode && hc == cursor)
                                    Modifier.drawWithContent { drawCursorRing(fill, step, onBg, focusColor) }
                                else Modifier
                            )
                            .clearAndSetSemantics {
                                // Cleared and replaced semantics make a screen reader read one
                                // node per cell instead of the cell's label texts.
                                describeCell(handName, hc, live, blocked, fill, outOfRange,
                                    weighted, inRange, combosAction, range, tags, brush,
                                    paintTag, onPaint, onLongPress)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Live combo count when dead cards remove some of the class.
                        if (fill > 0f && live in 1 until hc.comboCount) {
                            // A partial live count shows in the corner; a class of 4 combos with
                            // one blocked shows 3.
                            Text(
                                text = live.toString(),
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .padding(end = 2.dp),
                                color = onBg.copy(alpha = 0.85f),
                                fontSize = fixedSp(cell * 0.2f),
                                lineHeight = fixedSp(cell * 0.2f),
                            )
                        }
                        if (eq != null) {
                            // Class name above the rounded equity percentage.
                            val pct = formatFixed(eq * 100, 0)
                            // With an equity, the cell stacks the class name at 0.24 of the cell
                            // and the percentage at 0.3; a 30dp cell gives 7.2 and 9.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    hc.toString(),
                                    color = onBg,
                                    fontSize = fixedSp(cell * 0.24f),
                                    lineHeight = fixedSp(cell * 0.26f),
                                    softWrap = false,
                                    maxLines = 1,
                                )
                                Text(
                                    pct,
                                    color = onBg,
                                    fontSize = fixedSp(cell * 0.3f),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    lineHeight = fixedSp(cell * 0.32f),
                                )
                            }
                        } else {
                            // Without equity, the class name alone is shown at 0.3 of the cell.
                            Text(
                                hc.toString(),
                                color = onBg,
                                fontSize = fixedSp(cell * 0.3f),
                                // Non-pair cells without fill read light.
                                fontWeight = if (row == col || fill > 0f) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ComboDoneButton(onDismiss: () -> Unit) {
    // Only dismisses; combo changes have already been sent.
    TextButton(onClick = onDismiss, modifier = Modifier.testTag("combo-done")) {
        Text("Done")
    }
}

@Composable
private fun HandClassLabel(handClass: HandClass) {
    Text(handClass.toString())
}

@Composable
private fun RowScope.ComboChipLabel(combo: Int) {
    ComboLabel(combo)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ComboChips(
    combos: IntArray,
    range: HandRange,
    deadMask: Long,
    onChange: (HandRange) -> Unit,
    weight: MutableFloatState,
) {
    // One chip per combo; selected means a weight above zero.
    combos.forEach { combo ->
        val active = range.weight(combo) > 0
        // A combo blocked by dead cards cannot be toggled.
        val available = Combos.mask(combo) and deadMask == 0L
        // The click lambda is remembered on every value it uses, so it is rebuilt whenever any of
        // them changes.
        InkChip(
            selected = active,
            onClick = remember(range, combo, weight, active, available, onChange) {
                {
                    // A blocked combo ignores clicks; it is also faded to 0.38.
                    if (available) {
                        onChange(range.withComboWeight(combo, if (active) 0 else getWeight(weight).toInt()))
                    }
                }
            },
            modifier = Modifier.alpha(if (available) 1f else 0.38f).testTag("combo-${Combos.format(combo)}"),
        ) { ComboChipLabel(combo) }
    }
}

// Snaps the slider value down to a multiple of 5.
private fun MutableFloatState.setComboWeightFromSlider(value: Float) {
    // Truncates toward zero to a multiple of 5: 62.7 gives 60 and 99 gives 95, so 100 is reached
    // only at the end of the track.
    setWeight(this, (value / 5f).toInt() * 5f)
}

// Applies the current editor weight to every combo already in the range.
private fun applyComboWeights(
    range: HandRange,
    combos: IntArray,
    onChange: (HandRange) -> Unit,
    weight: MutableFloatState,
) {
    // Inclusion is checked against the original range while writes go to the running result, so
    // included combos take the new weight and excluded ones stay out: A and B at 50 become 80 and
    // C stays 0.
    val next = combos.fold(range) { current, combo ->
        if (range.weight(combo) > 0) current.withComboWeight(combo, getWeight(weight).toInt()) else current
    }
    onChange(next)
}

@Composable
private fun comboEditorContent(
    combos: IntArray,
    weight: MutableFloatState,
    range: HandRange,
    onChange: (HandRange) -> Unit,
    deadMask: Long,
) {
    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = pointerAwareString(Res.string.combo_editor_hint, Res.string.combo_editor_hint_pointer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown when any of the combos hits a dead card.
        if (combos.any { Combos.mask(it) and deadMask != 0L }) {
            // Explains the faded chips whenever any combo of the class is blocked.
            Text(
                text = stringResource(Res.string.combo_blocked_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        // The chips wrap across as many lines as they need.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        ) {
            ComboChips(combos, range, deadMask, onChange, weight)
        }
        Spacer(Modifier.height(FloplineTokens.Space.md))
        // Shows the snapped weight as a whole percentage.
        Text(
            text = stringResource(
                Res.string.weight_value,
                "${getWeight(weight).toInt()}%",
            ),
            style = MaterialTheme.typography.labelLarge,
        )
        // Dragging only snaps the local weight; the range changes once, when the drag ends,
        // through applyComboWeights.
        LedgerSlider(
            value = getWeight(weight),
            onValueChange = remember(weight) { { v -> weight.setComboWeightFromSlider(v) } },
            valueRange = 5f..100f,
            onValueChangeFinished = remember(range, combos, weight, onChange) { { applyComboWeights(range, combos, onChange, weight) } },
        )
    }
}

// ─── Shared toolbar button ──────────────────────────────────────────────────

// Exposes the button's selected state to accessibility services.
private fun SemanticsPropertyReceiver.toolButtonSemantics(selected: Boolean) {
    this.selected = selected
}

@Composable
private fun RowScope.toolButtonContent(content: @Composable RowScope.() -> Unit) {
    content()
}

// ─── Preset item ────────────────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.presetItemAdd(addLabel: String) {
    contentDescription = addLabel
}

private fun SemanticsPropertyReceiver.presetItemSub(subLabel: String) {
    contentDescription = subLabel
}

private fun SemanticsPropertyReceiver.presetItemDelete(deleteLabel: String) {
    contentDescription = deleteLabel
}

@Composable
private fun presetItemCloseIcon(muted: Color) {
    LineIconView(LineIcon.CLOSE, muted, Modifier.size(12.dp))
}

// Preset row controls (add, subtract and delete buttons), the preset label and the
// handler that applies a preset combine to the range.
@Composable
private fun presetItemRow(
    pointer: Boolean,
    text: String,
    onPick: (Combine) -> Unit,
    tag: String,
    onDelete: (() -> Unit)?,
    muted: Color,
) {
    // On touch UIs, explicit add and subtract buttons stand in for the Ctrl/Meta and Shift
    // modifiers that PresetItem reads on pointer UIs.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (!pointer) {
            val addLabel = stringResource(Res.string.a11y_range_add, text)
            val subLabel =
                stringResource(Res.string.a11y_range_sub, text)
            IconButton(
                onClick = { onPick(Combine.ADD) },
                modifier = Modifier
                    .testTag("$tag-add")
                    .semantics { presetItemAdd(addLabel) },
                content = { ComposableSingletonsRangeEditorScreenKt.plusGlyph() },
            )
            IconButton(
                onClick = { onPick(Combine.SUBTRACT) },
                modifier = Modifier
                    .testTag("$tag-sub")
                    .semantics { presetItemSub(subLabel) },
                content = { ComposableSingletonsRangeEditorScreenKt.minusGlyph() },
            )
        }
        // Delete appears only for entries given an onDelete, which are the user's saved ranges.
        if (onDelete != null) {
            val deleteLabel =
                stringResource(Res.string.a11y_delete_range, text)
            IconButton(
                onClick = onDelete,
                modifier = Modifier.semantics { presetItemDelete(deleteLabel) },
                content = { presetItemCloseIcon(muted) },
            )
        }
    }
}

@Composable
private fun presetItemLabel(
    text: String,
    indent: Boolean,
) {
    // Indented entries start one large space in, under their folder.
    Text(
        text = text,
        modifier = Modifier.padding(start = if (indent) FloplineTokens.Space.lg else 0.dp),
    )
}

private fun presetCombine(
    parsed: HandRange?,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    combine: Combine,
) {
    // A null parse leaves the range untouched; otherwise the preset joins the current range by the
    // chosen mode and everything resyncs.
    if (parsed != null) setFromGrid(range, text, parseError, percent, combine.apply(getRange(range), parsed))
    // Replace closes the picker; add and subtract keep it open.
    if (combine == Combine.REPLACE) setPresetsOpen(presetsOpen, false)
}

/** Arrow keys move the highlight through `hovered`; Space/Enter paint there. */
private class KeyNavigationHandler(
    private val cursor: HandClass,
    private val onPaint: (HandRange, RangeTags) -> Unit,
    private val onLongPress: (HandClass) -> Unit,
    private val cursorRow: MutableIntState,
    private val cursorCol: MutableIntState,
    private val hovered: MutableState<HandClass?>,
    private val current: MutableState<HandRange>,
    private val currentTags: MutableState<RangeTags>,
    private val currentBrush: MutableState<Int>,
    private val currentPaint: MutableState<Subrange?>,
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down events are handled, and key-up returns false. The cursor field is fixed when
     * the handler is built; the handler is rebuilt each composition, so a move shows up in cursor
     * after recomposing.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Arrow keys move the keyboard highlight;
        // Space/Enter paints the highlighted cell with the active brush.
        val move = when (event.key) {
            // Moves are clamped at the edges: Up on row 0 stays on 0 and Right on column 12 stays
            // on 12.
            Key.DirectionUp -> cursorRow.intValue.let { r -> (r - 1).coerceAtLeast(0) to cursorCol.intValue }
            Key.DirectionDown -> cursorRow.intValue.let { r -> (r + 1).coerceAtMost(12) to cursorCol.intValue }
            Key.DirectionLeft -> cursorRow.intValue to cursorCol.intValue.let { c -> (c - 1).coerceAtLeast(0) }
            Key.DirectionRight -> cursorRow.intValue to cursorCol.intValue.let { c -> (c + 1).coerceAtMost(12) }
            else -> null
        }
        when {
            // A move updates the cursor and sets the hover, so the readout follows the keyboard.
            move != null -> {
                cursorRow.intValue = move.first
                cursorCol.intValue = move.second
                hovered.value = HandClass.atGrid(move.first, move.second)
            }
            // Painting reads the holders, so it uses the latest range, tags, brush and colour.
            event.key == Key.Spacebar || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                val touch = PaintStroke(cursor, current.value, currentTags.value, currentBrush.value, currentPaint.value)
                touch.apply(cursor)
                onPaint(touch.range, touch.tags)
            }
            (event.key == Key.F10 && event.isShiftPressed) || event.key == Key.Menu -> onLongPress(cursor)
            else -> return false
        }
        // Handled keys return true so they do not propagate; the else branch above returns false
        // for any other key.
        return true
    }
}

/**
 * Applies weight requests arriving on BrushKeys.pending to the brush, through the weights gate.
 */
private class BrushWeightCollector(
    private val brushGate: ProGate,
    private val brush: MutableState<Int>,
    private val paintTag: MutableState<Subrange?>,
) : FlowCollector<Int?> {
    /**
     * A null value means no pending request and is skipped.
     */
    override suspend fun emit(value: Int?) {
        val target = value ?: return
        // A picked weight clears any pending brush key state.
        BrushKeys.pending.value = null
        // The pick also clears the colour, so strokes paint weights again.
        val pick = { brush.value = target; paintTag.value = null }
        // The base weight is always usable; only a custom one is Pro-gated.
        if (target == 100) pick() else brushGate.run(ProFeature.WEIGHTS, pick)
    }
}
