package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CardBits
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.copied
import com.selrefen.pokercalc.resources.discard
import com.selrefen.pokercalc.resources.range_editor_title
import com.selrefen.pokercalc.resources.range_saved
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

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
    var range by remember { mutableStateOf(initial) }
    var selectedTags by remember { mutableStateOf(initialTags) }
    // The sub-range currently being painted into (null = none).
    var paintTag by remember { mutableStateOf<Subrange?>(null) }
    var renameColours by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf(initial.toNotation()) }
    var parseError by remember { mutableStateOf<String?>(null) }
    // The fraction is scaled to a percentage, for example 0.15 becomes 15.0.
    var percent by remember { mutableFloatStateOf((initial.fraction * 100.0).toFloat()) }

    // Replaces the grid and keeps the notation text and percentage in step.
    fun setFromGrid(grid: HandRange) {
        // The text is rebuilt from the grid, so any earlier parse error no longer applies and is
        // cleared.
        range = grid
        text = grid.toNotation()
        parseError = null
        percent = (grid.fraction * 100.0).toFloat()
    }

    // A live screen follows an outside source of truth: keep the local copy in step with whatever
    // arrives, without echoing our own emissions back at the source.
    if (live) {
        // Restarts only when the host sends new values. Each value is compared with the local copy
        // before it is assigned, so the host's echo of an edit it received from this screen does
        // not reset text, percent or parse error.
        LaunchedEffect(initial, initialTags) {
            if (initial != range) setFromGrid(initial)
            if (initialTags != selectedTags) selectedTags = initialTags
        }
        // Holds the newest onChange, so a fresh lambda from the host does not restart the emit
        // effect.
        val latestChange by rememberUpdatedState(onChange)
        // Read by the emit effect below without being one of its keys, so a new value from the
        // host never restarts it, yet each check compares against the host's latest range and
        // tags.
        val outside by rememberUpdatedState(initial to initialTags)
        // Also runs on first composition, when range and tags still equal the host's values, so
        // nothing is emitted until the user edits.
        LaunchedEffect(range, selectedTags) {
            // Only report edits that differ from what the host already has.
            if (range != outside.first || selectedTags != outside.second) latestChange(range, selectedTags)
        }
    }
    val copiedText = stringResource(Res.string.copied)
    val clipboard: ClipboardManager = LocalClipboardManager.current

    // Rebuilt on every composition from deadCards. liveCombos counts only the combos of the
    // current range that no dead card blocks.
    val deadMask = CardBits.of(deadCards)
    val liveCombos = range.available(deadMask).size

    // Brush strength in percent; pending keyboard brush changes arrive through [BrushKeys].
    var brush by remember { mutableStateOf(100) }
    val brushGate = LocalProGate.current
    // Keyed on Unit, so it collects for the whole life of the screen. The brush read inside is the
    // current state value, not the one from the first composition.
    LaunchedEffect(Unit) {
        BrushKeys.pending.collect { pending: PendingKeys ->
            val next = PokerEditorOps.nextBrushPercent(pending, brush)
            // A key press that leaves the brush unchanged never prompts for an upgrade. Only a
            // real change is checked against Pro access.
            if (next != brush) {
                if (brushGate.allows(ProFeature.CUSTOM_RANGES)) brush = next else brushGate.promptUpgrade()
            }
        }
    }

    var bottomMode by remember { mutableStateOf(false) }
    var groupsOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    // The hand class whose combos are being edited, or null when the editor is closed.
    var comboEditor by remember { mutableStateOf<HandClass?>(null) }
    // The equity heatmap overlay and its breakdown, recomputed from the current range.
    var showHeat by remember { mutableStateOf(false) }
    var breakdown by remember { mutableStateOf<RangeBreakdown?>(null) }
    var heatLoading by remember { mutableStateOf(false) }
    var presetsOpen by remember { mutableStateOf(false) }
    var saveDialog by remember { mutableStateOf(false) }
    // Keyed by name, and kept across recompositions for as long as the screen stays in
    // composition.
    val openFolders = remember { mutableStateMapOf<String, Boolean>() }
    var newName by remember { mutableStateOf("") }
    // Opens expanded when the initial range already carries tags.
    var moreOpen by remember { mutableStateOf(!initialTags.isEmptyFor(initial)) }

    val gate = LocalProGate.current
    // Debounced compute: a range change re-runs shortly after the last one. Turning the overlay off
    // (or losing Pro access) clears the breakdown.
    LaunchedEffect(range, showHeat, gate.allows(ProFeature.EQUITY_MAP)) {
        if (showHeat && gate.allows(ProFeature.EQUITY_MAP)) {
            heatLoading = true
            // A range change during this wait cancels the run, so a quick series of edits is
            // computed once, after the last one.
            delay(300)
            // A null result leaves no breakdown, and the details dialog then stays hidden.
            breakdown = computeBreakdown(range)
            heatLoading = false
        } else {
            breakdown = null
        }
    }

    // Bottom padding is consumed as a window inset before imePadding, so the keyboard inset is not
    // added on top of the padding already applied.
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
            header()
        } else {
            // Default toolbar: back, title, cancel (hidden at large font scales) and done.
            Row(
                modifier = Modifier.padding(start = FloplineTokens.Space.xs, end = FloplineTokens.Space.gutterPhone),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconAction(
                    stringResource(Res.string.back),
                    onCancel,
                    icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                )
                Text(
                    stringResource(Res.string.range_editor_title, playerLabel),
                    style = FloplineType.titleLg,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // At font scales of 1.3 and above, the discard button is left out. Back still
                // calls onCancel.
                if (LocalDensity.current.fontScale < LARGE_FONT_SCALE) {
                    OutlineButton(onClick = onCancel, modifier = Modifier.testTag("range-cancel"), content = { Text(stringResource(Res.string.discard)) })
                    Spacer(Modifier.width(FloplineTokens.Space.sm))
                }
                // Hands over this session's grid and tags. In modal mode, nothing reaches the host
                // before this.
                InkButton(
                    onClick = { onDone(range, selectedTags) },
                    modifier = Modifier.testTag("range-done"),
                    content = { Text(stringResource(Res.string.range_saved)) },
                )
            }
        }

        // The paint area takes the remaining height.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // setRange replaces the grid alone. Unlike setFromGrid, it leaves the notation text
            // and percent as they are. In live mode, any change it makes is reported through
            // onChange.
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
                breakdown = breakdown,
                showHeat = showHeat,
                setShowHeat = { showHeat = it },
                brush = brush,
                setBrush = { brush = it },
                selectedTags = selectedTags,
                setSelectedTags = { selectedTags = it },
                paintTagState = paintTag,
                setPaintTag = { paintTag = it },
                text = text,
                setText = { text = it },
                setParseError = { parseError = it },
                percent = percent,
                setPercent = { percent = it },
                comboEditorState = comboEditor,
                setComboEditor = { comboEditor = it },
                bottomMode = bottomMode,
                setBottomMode = { bottomMode = it },
                setPresetsOpen = { presetsOpen = it },
                userRanges = userRanges,
                onDeleteUserRange = onDeleteUserRange,
                openFolders = openFolders,
                setSaveDialog = { saveDialog = it },
                groupsOpen = groupsOpen,
                setGroupsOpen = { groupsOpen = it },
                heatLoading = heatLoading,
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
        // detailsOpen can stay true while the breakdown is null. The dialog then shows again once
        // a breakdown arrives.
        breakdown?.let { bd ->
            EquityDetailsDialog(
                range = range,
                breakdown = bd,
                players = activePlayers,
                onRangeChange = { next ->
                    setFromGrid(next)
                },
                onDismiss = { detailsOpen = false },
            )
        }
    }
    // Rename-colours dialog: edits go straight back through onRenameSubranges.
    if (renameColours) {
        // Shows the names the caller passes in, so a rename appears only after the host sends
        // updated subrangeNames.
        RenameColoursDialog(
            names = subrangeNames,
            onRename = onRenameSubranges,
            onDismiss = { renameColours = false },
        )
    }
    // Per-combo editor for one hand class.
    comboEditor?.let { hc ->
        ComboEditorDialog(
            hc = hc,
            range = range,
            brush = brush,
            deadMask = deadMask,
            onGrid = { next ->
                setFromGrid(next)
            },
            onDismiss = { comboEditor = null },
        )
    }
    // Dialog for saving the current range under a name.
    if (saveDialog) {
        LedgerDialog(
            onDismiss = { saveDialog = false },
            confirmButton = {
                saveDialogBody(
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
            content = {
                userRangesList(
                    userRanges = userRanges,
                    onPick = { newName = it },
                )
            },
        )
    }
}
