/*
 * Renders the preflop sidebar as one lazy list: a hint with flop-type controls, an optional
 * custom-category section, made-hand chances and draw chances, plus a dialog that edits the flop
 * subset through chip groups. The flop atlas comes from FlopAtlasHolder as observed state, and the
 * breakdown is computed from atlas, range and subset on a background dispatcher; every section
 * below the hint reads that one breakdown. Subset edits never change state here: each chip builds
 * a new FlopSubset with copy and toggled and passes it out through onSubset, so the caller must
 * feed the new subset back in. Whether the dialog is open is a remembered MutableState that the
 * hint item sets to true and the dialog's dismiss sets to false.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.calc.FlopAtlasHolder
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.FlopAtlas
import com.selrefen.pokercalc.engine.FlopConnect
import com.selrefen.pokercalc.engine.FlopPairing
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.FlopSuits
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_edit
import com.selrefen.pokercalc.resources.custom_new_short
import com.selrefen.pokercalc.resources.custom_title
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.draws_title
import com.selrefen.pokercalc.resources.flop_connect
import com.selrefen.pokercalc.resources.flop_connect_draw
import com.selrefen.pokercalc.resources.flop_connect_dry
import com.selrefen.pokercalc.resources.flop_connect_straight
import com.selrefen.pokercalc.resources.flop_high
import com.selrefen.pokercalc.resources.flop_pairing
import com.selrefen.pokercalc.resources.flop_suits
import com.selrefen.pokercalc.resources.flop_trips
import com.selrefen.pokercalc.resources.flop_types
import com.selrefen.pokercalc.resources.flop_types_all
import com.selrefen.pokercalc.resources.flop_unpaired
import com.selrefen.pokercalc.resources.flops_all
import com.selrefen.pokercalc.resources.flops_count
import com.selrefen.pokercalc.resources.made_hands_title
import com.selrefen.pokercalc.resources.preflop_hint
import com.selrefen.pokercalc.resources.random_flop_header
import com.selrefen.pokercalc.resources.random_from_types
import com.selrefen.pokercalc.resources.texture_monotone
import com.selrefen.pokercalc.resources.texture_paired
import com.selrefen.pokercalc.resources.texture_rainbow
import com.selrefen.pokercalc.resources.texture_two_tone
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatGrouped
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.formatProbability
import com.selrefen.pokercalc.ui.range.formatCombos
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Preflop-экран (сайдбар, когда доски ещё нет): список настроек префлопа и
 * диалог выбора масштаба [FlopSubsetDialog].
 *
 * Разбивка считается поверх атласа флопов (он строится в фоне).
 * Состояние диалога — локальное.
 */
@Composable
fun PreflopPanel(
    range: HandRange,
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
    onRandomFlop: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = Space.gutterPhone, vertical = Space.sm),
) {
    // Подстраховка: если атлас ещё не построен — запускаем построение сами.
    LaunchedEffect(Unit) { FlopAtlasHolder.ensure() }
    // Stays null until the holder publishes a built atlas, so everything that needs it waits on
    // this value.
    val atlas by FlopAtlasHolder.atlas.collectAsState()

    // produceState remembers its state once and restarts the producer whenever atlas, range or
    // subset changes, cancelling the previous run, so the previous breakdown stays on screen until
    // the new one is assigned.
    val breakdown by produceState<PreflopBreakdown?>(null, atlas, range, subset) {
        // While no atlas exists the producer ends without assigning, so breakdown keeps its
        // initial null and the list shows only the hint item.
        val a = atlas ?: return@produceState
        value = withContext(Dispatchers.Default) {
            preflopBreakdown(a, range, subset)
        }
    }

    // The MutableState object itself is kept, not only its value, because preflopHintAndTypes
    // receives it and sets it to true from inside the list.
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    // A null provider means no custom-category section is added at all.
    val customsUi = LocalCustomCategories.current

    // The dialog is part of the composition only while editing is true; Done, random-flop and an
    // outside dismiss all go through onDismiss to set it back.
    if (editing) {
        FlopSubsetDialog(
            subset = subset,
            onSubset = onSubset,
            onRandomFlop = onRandomFlop,
            onDismiss = { editing = false },
        )
    }

    // Read here, in composition, so a new breakdown recomposes the list.
    val current = breakdown
    // Item order is fixed: hint, custom categories, made hands, draws.
    LazyColumn(
        // Весь блок preflop-сайдбара одним списком.
        modifier = modifier.testTag("preflop-list"),
        contentPadding = contentPadding,
    ) {
        // Added before the null check so the flop-type controls are usable while the atlas or
        // breakdown is still being computed.
        preflopHintAndTypes(subset, onRandomFlop, editingState, current)
        // Returning from the LazyColumn builder skips all result sections until a breakdown
        // exists.
        val b = current ?: return@LazyColumn
        // The custom section needs both the provider and the atlas, because its chances are
        // computed over the atlas.
        if (customsUi != null && atlas != null) preflopCustomItem(b, subset, customsUi, atlas!!, range)
        preflopMadeItem(b)
        // Draws get a section only when the breakdown has at least one.
        if (b.draws.isNotEmpty()) {
            // The draws go inside the section's content lambda, whose ColumnScope receiver
            // preflopDrawColumns requires.
            item { LedgerSection(stringResource(Res.string.draws_title)) { preflopDrawColumns(b) } }
        }
    }
}

/** Подпись масштаба: число флопов и их доля от всех 22 100. */
@Composable
private fun subsetSummary(subset: FlopSubset, flops: Int): String {
    // The "all flops" label is prefixed only for the full subset, with a separator before the
    // count.
    val prefix = if (subset.isAll) "${stringResource(Res.string.flops_all)} · " else ""
    // The share is flops over all 22 100 flops, so for example 5 525 flops gives 0.25 and 22 100
    // gives 1.0.
    return prefix + stringResource(
        Res.string.flops_count,
        formatGrouped(flops.toLong()),
        formatPercent(flops / 22_100.0),
    )
}

/**
 * Ширина следует за контейнером: адаптив по ширине контейнера, не экрана/окна.
 * <540 → строки друг под другом; иначе узкие колонки. `BoxWithConstraints` в `Modifier.fillMaxWidth()`.
 */
@Composable
private fun ChanceColumns(
    rows: List<Triple<String, String, Double>>,
    b: PreflopBreakdown,
) {
    // The constraints come from the parent's width, so the same panel can lay out differently in a
    // narrow sidebar and in a wide pane.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Example: in a 400 dp container the rows stack; in a 600 dp container three rows become
        // three side-by-side columns.
        val narrow = maxWidth < 540.dp
        if (narrow) {
            Column {
                // The combo estimate comes from the breakdown, from the same fraction shown as a
                // percentage.
                rows.forEach { (tag, name, fraction) ->
                    ChanceLine(tag, name, fraction, b.combosFor(fraction))
                }
            }
        } else {
            // Every column has weight 1, so each row gets an equal share of the width whatever its
            // text length.
            Row(Modifier.fillMaxWidth()) {
                rows.forEachIndexed { i, (tag, name, fraction) ->
                    Column(Modifier.weight(1f)) {
                        ChanceLine(tag, name, fraction, b.combosFor(fraction))
                    }
                    // Spacers go only between columns, so three rows get two gaps and the last
                    // column touches the edge.
                    if (i < rows.lastIndex) Spacer(Modifier.width(Space.md))
                }
            }
        }
    }
}

/**
 * Подпись и доля строкой выше, под ними полоска и ≈комбо.
 */
@Composable
private fun ChanceLine(
    tag: String,
    name: String,
    fraction: Double,
    combos: Double,
) {
    // The theme colors are read once for the track, the fill and the muted combo text.
    val c = PokerTheme.colors
    // The test tag goes on the whole line, so tests find the label, share and bar under one node
    // tag.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .padding(vertical = Space.xs)
                .testTag(tag),
    ) {
        // The first row puts the name on the left and the formatted probability on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 with at most two lines lets a long name ellipsize instead of pushing the
            // figure out of the row.
            Text(
                name,
                style = FloplineType.bodyMd,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(Space.sm))
            Text(
                formatProbability(fraction),
                style = FloplineType.figureSm,
                textAlign = TextAlign.End,
            )
        }
        // The second row holds the bar track and the combo label; below 0.05 combos the label
        // reads "< 0.1", otherwise combos are rounded to tenths, so 3.46 becomes 34.6, then 35,
        // then 3.5.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 2 dp hairline track takes all width the combo label leaves free.
            Box(
                Modifier
                    .weight(1f)
                    .height(2.dp)
                    .background(c.hairline),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is the fraction clamped to 0..1, so 0.37 covers 37% of the track
                // and values outside that range draw empty or full.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                        .background(c.ink),
                )
            }
            Spacer(Modifier.width(Space.sm))
            // Смысл доли — ≈комбо, округлённое до десятых; полоска уже рисует пропорцию.
            Text(
                text = if (combos < 0.05) "< 0.1" else "≈ ${formatCombos(round(combos * 10) / 10)}",
                style = FloplineType.monoSm,
                color = c.muted,
            )
        }
    }
}

/**
 * Shows the user's custom categories with their preflop chances and hosts the add and edit
 * dialogs; the chances are computed in the background, and two remembered states decide which
 * dialog, if any, is open.
 */
@Composable
private fun PreflopCustomSection(
    customs: CustomCategoriesUi,
    atlas: FlopAtlas?,
    range: HandRange,
    subset: FlopSubset,
    b: PreflopBreakdown,
) {
    // Nothing is drawn without an atlas, since the chances are computed over it.
    if (atlas == null) return
    // Шансы категорий считаются в фоне и пересчитываются при смене атласа, диапазона, подмножества или списка.
    val chances = produceState(emptyMap<CustomCategory, Double>(), atlas, range, subset, customs.list) {
        // The initial empty map means no category row appears until the first background pass
        // assigns its result.
        value = withContext(Dispatchers.Default) { preflopCustomChances(customs, atlas, range, subset) }
    }
    // editing holds the list index of the category being edited, or null; adding is true while the
    // new-category dialog is open.
    val editing = remember { mutableStateOf<Int?>(null) }
    val adding = remember { mutableStateOf(false) }
    // The count lambda is handed to both dialogs; customCategoryLabel returns null for every
    // category.
    val count: @Composable (CustomCategory) -> String? = { customCategoryLabel(it) }
    // The new-category dialog gets no initial value and no delete action, and saving goes to
    // onSave with a null index.
    if (adding.value) {
        CustomCategoryDialog(
            initial = null, count = count,
            onSave = { customs.saveNewCategory(it) },
            onDelete = null, onDismiss = { adding.value = false },
        )
    }
    editing.value?.let { idx ->
        val cur = customs.list.getOrNull(idx) ?: return@let
        CustomCategoryDialog(
            initial = cur, count = count,
            onSave = { customs.saveCategoryAt(idx, it) }, onDelete = { customs.onDelete(idx) },
            onDismiss = { editing.value = null },
        )
    }
    // The section header's action slot holds the "+ new" control, and its content holds one row
    // per category that already has a chance.
    LedgerSection(
        stringResource(Res.string.custom_title),
        actions = { newCategoryAction(adding) },
        content = { PreflopCustomRows(customs, chances, b, editing) },
    )
}

/** Переключает элемент во множестве; последний элемент не снимается — тогда возвращается
 *  тот же инстанс, чтобы множество не опустело. */
private fun <T> Set<T>.toggled(item: T): Set<T> =
    if (contains(item)) (minus(item).ifEmpty { this }) else plus(item)

/**
 * One spacing scale shared by every composable in this file.
 */
private val Space = FloplineTokens.Space

/**
 * Adds one list item with the hint, a row with the flop-types button, a subset summary and a
 * random-flop button, and trailing space.
 */
private fun LazyListScope.preflopHintAndTypes(
    subset: FlopSubset,
    onRandomFlop: () -> Unit,
    subsetSheetOpen: MutableState<Boolean>,
    breakdown: PreflopBreakdown?,
) {
    item {
        Text(
            stringResource(Res.string.preflop_hint),
            color = PokerTheme.colors.muted,
            style = FloplineType.bodySm,
        )
        Spacer(Modifier.height(Space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The remembered lambda keeps one click handler across recompositions; it only sets
            // the shared dialog state to true.
            FrameAction(
                stringResource(Res.string.flop_types) + " ▾",
                remember { { subsetSheetOpen.value = true } },
                Modifier.testTag("flop-types"),
            )
            Spacer(Modifier.width(Space.sm))
            // Without a computed breakdown yet, fall back to the subset's own flop count.
            Text(
                subsetSummary(subset, breakdown?.flops ?: subset.flops().size),
                color = PokerTheme.colors.muted,
                style = FloplineType.monoSm,
                modifier = Modifier.weight(1f).testTag("flop-types-summary"),
            )
            // The random flop goes straight to the caller; unlike the dialog's random button it
            // does not depend on the flop count.
            FrameAction(
                stringResource(Res.string.random_flop_header),
                onRandomFlop,
                Modifier.testTag("random-from-types"),
            )
        }
        Spacer(Modifier.height(Space.sm))
    }
}

/**
 * Wraps the custom section in its own list item so it is composed lazily with the other sections.
 */
private fun LazyListScope.preflopCustomItem(
    breakdown: PreflopBreakdown,
    subset: FlopSubset,
    customCategories: CustomCategoriesUi,
    atlas: FlopAtlas,
    range: HandRange,
) {
    item { PreflopCustomSection(customCategories, atlas, range, subset, breakdown) }
}

/**
 * Adds the made-hands ledger section as one list item.
 */
private fun LazyListScope.preflopMadeItem(breakdown: PreflopBreakdown) {
    item {
        LedgerSection(
            stringResource(Res.string.made_hands_title),
        ) {
            ChanceColumns(
                breakdown.made.entries.map { (k, v) -> Triple("pre-made-${k.name}", madeName(k), breakdown.fraction(v)) },
                breakdown,
            )
        }
    }
}

@Composable
private fun ColumnScope.preflopDrawColumns(breakdown: PreflopBreakdown) {
    // Same mapping as the made hands, with "pre-draw-" tags and draw names.
    ChanceColumns(breakdown.draws.entries.map { (k, v) -> Triple("pre-draw-${k.name}", drawName(k), breakdown.fraction(v)) }, breakdown)
}

// Flop-subset dialog helpers of the preflop panel: the done button, the type
// buttons with their random-flop button, and the pairing chips with their labels.
@Composable
private fun flopSubsetDialogDone(onDismiss: () -> Unit) {
    // Done only closes the dialog: each chip tap has already passed its new subset out through
    // onSubset.
    TextButton(
        onClick = onDismiss,
        modifier = Modifier.testTag("flop-types-done"),
        content = { Text(stringResource(Res.string.done)) }
    )
}

@Composable
private fun flopSubsetDialogTypes(
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
    count: Int,
    onRandomFlop: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This row fills the dialog's dismiss slot with two actions, not a cancel button.
    Row {
        // Resets every dimension at once; disabled when the subset is already the full one.
        TextButton(
            onClick = { onSubset(FlopSubset.ALL) },
            enabled = !subset.isAll,
            modifier = Modifier.testTag("flop-types-all"),
            content = { Text(stringResource(Res.string.flop_types_all)) },
        )
        // Deals a flop and then closes the dialog; disabled when the current subset matches no
        // flop.
        TextButton(
            onClick = {
                onRandomFlop()
                onDismiss()
            },
            enabled = count > 0,
            modifier = Modifier.testTag("flop-types-random"),
            content = { Text(stringResource(Res.string.random_from_types, formatGrouped(count.toLong()))) },
        )
    }
}

@Composable
private fun flopSubsetDialogPairingChips(
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
) {
    // Each pairing value is paired with its label resource and drawn as one chip.
    listOf(
        FlopPairing.UNPAIRED to Res.string.flop_unpaired,
        FlopPairing.PAIRED to Res.string.texture_paired,
        FlopPairing.TRIPS to Res.string.flop_trips,
    ).forEach { (pairing, label) ->
        InkChip(
            pairing in subset.pairing,
            {
                // Removing the last selected value returns the same set, so for example with only
                // UNPAIRED selected a tap on it leaves the subset as it was, though onSubset is
                // still called.
                onSubset(subset.copy(pairing = subset.pairing.toggled(pairing)))
            },
            Modifier.testTag("flop-${pairing.name}"),
            28.dp,
        ) {
            Text(stringResource(label), style = FloplineType.labelMd)
        }
    }
}

// Chip rows of the flop subset dialog for suits, high cards and connectivity, with their labels.
@Composable
private fun suitChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // Same toggle rule for suit textures: one texture always stays selected.
    listOf(
        FlopSuits.RAINBOW to Res.string.texture_rainbow,
        FlopSuits.TWO_TONE to Res.string.texture_two_tone,
        FlopSuits.MONOTONE to Res.string.texture_monotone,
    ).forEach { (s, label) ->
        InkChip(subset.suits.contains(s), { onSubset(subset.copy(suits = subset.suits.toggled(s))) },
            Modifier.testTag("flop-${s.name}"), 28.dp) { chipLabel(label) }
    }
}

/** High-card chips, from ace (12) down to deuce (0). */
@Composable
private fun highChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // Ranks go from 12 down to 0 and index "23456789TJQKA", so 12 is A, 8 is T and 0 is 2, and the
    // ace chip's tag is "flop-high-A".
    for (rank in 12 downTo 0) {
        InkChip(subset.high.contains(rank), { onSubset(subset.copy(high = subset.high.toggled(rank))) },
            Modifier.testTag("flop-high-${"23456789TJQKA"[rank]}"), 28.dp) { rankLabel(rank) }
    }
}

@Composable
private fun RowScope.rankLabel(rank: Int) {
    // Uses the same rank string as the chip tags, so each label matches its tag.
    Text("23456789TJQKA"[rank].toString(), style = FloplineType.monoMd)
}

/** Connectivity chips: straight, draw and dry. */
@Composable
private fun connectChips(subset: FlopSubset, onSubset: (FlopSubset) -> Unit) {
    // Connectivity chips follow the same toggle rule as the other groups.
    listOf(
        FlopConnect.STRAIGHT to Res.string.flop_connect_straight,
        FlopConnect.DRAW to Res.string.flop_connect_draw,
        FlopConnect.DRY to Res.string.flop_connect_dry,
    ).forEach { (c, label) ->
        InkChip(subset.connect.contains(c), { onSubset(subset.copy(connect = subset.connect.toggled(c))) },
            Modifier.testTag("flop-${c.name}"), 28.dp) { chipLabel(label) }
    }
}

@Composable
private fun RowScope.chipLabel(label: StringResource) {
    // Shared label for chips whose text comes from a string resource.
    Text(stringResource(label), style = FloplineType.labelMd)
}

/** Scrollable body of the flop subset dialog: the matching flop count and the chip groups. */
@Composable
private fun FlopSubsetDialogContent(
    count: Int,
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
) {
    // The count and the four chip groups scroll vertically inside the dialog body.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Shows the dialog's remembered count with its share of 22100, so the figure matches the
        // random button's count.
        Text(
            stringResource(
                Res.string.flops_count,
                formatGrouped(count.toLong()),
                // 22100 distinct flops in a 52-card deck.
                formatPercent(count / 22100.0),
            ),
            style = FloplineType.monoMd,
            modifier = Modifier.testTag("flop-types-count"),
        )

        // Each group's chip composable runs inside ChipGroup's FlowRow.
        ChipGroup(label = stringResource(Res.string.flop_pairing)) {
            flopSubsetDialogPairingChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_suits)) {
            suitChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_high)) {
            highChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_connect)) {
            connectChips(subset, onSubset)
        }

    }
}

/** A label over a wrapping row of chips, one group of the flop subset dialog. */
@Composable
private fun ChipGroup(label: String, content: @Composable () -> Unit) {
    // Top padding separates this group's label from the group above it.
    Text(
        label,
        style = FloplineType.labelMd, color = PokerTheme.colors.muted,
        modifier = Modifier.padding(top = Space.md, bottom = Space.xs),
    )
    // FlowRow wraps chips onto new lines, with the same xs gap between chips and between lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        content()
    }
}

/**
 * The flop subset dialog: the matching flop count and the chip groups, with All / random-flop
 * actions and Done.
 */
@Composable
private fun FlopSubsetDialog(
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
    onRandomFlop: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Counted again only when the subset changes.
    val count = remember(subset) { subset.flops().size }
    // The dialog's slots map confirm to Done and dismiss to the All and random-flop actions, with
    // the count and chip groups as the body.
    LedgerDialog(
        onDismissRequest = onDismiss,
        confirmButton = { flopSubsetDialogDone(onDismiss) },
        modifier = Modifier.exposeTestTags(),
        dismissButton = { flopSubsetDialogTypes(subset, onSubset, count, onRandomFlop, onDismiss) },
        title = { Text(stringResource(Res.string.flop_types)) },
        text = { FlopSubsetDialogContent(count, subset, onSubset) },
    )
}

/** Label for a saved custom category; none is given. */
@Composable
private fun customCategoryLabel(category: CustomCategory): String? = null

/** Saves [category] as a new item. */
private fun CustomCategoriesUi.saveNewCategory(category: CustomCategory) =
    onSave(null, category)

/** Saves [category] at [index] (an edit). */
private fun CustomCategoriesUi.saveCategoryAt(index: Int, category: CustomCategory) =
    onSave(index, category)

/** The `+ new` FrameAction for the section header's trailing action slot. */
@Composable
private fun RowScope.newCategoryAction(adding: MutableState<Boolean>) = FrameAction(
    stringResource(Res.string.custom_new_short),
    onClick = remember { { adding.value = true } },
    modifier = Modifier.testTag("custom-new"),
)

/** Opens the editor for the category at [index]. */
private fun startEditing(index: Int, editing: MutableState<Int?>) {
    // Setting the index is what makes the custom section open its editor for that category.
    editing.value = index
}

/** TalkBack contentDescription for an edit pencil. */
private fun SemanticsPropertyReceiver.setEditLabel(label: String) {
    // Sets the spoken label on the node that receives this semantics block.
    contentDescription = label
}

/** Leaves the node without any semantics. */
private fun SemanticsPropertyReceiver.clearSemantics() {
}

// The custom-category rows of the preflop ledger: each row's chance line and its edit control.
@Composable
private fun ColumnScope.PreflopCustomRows(
    customs: CustomCategoriesUi,
    chances: State<Map<CustomCategory, Double>>,
    b: PreflopBreakdown,
    editing: MutableState<Int?>,
) {
    // The loop uses list indexes, not positions among shown rows, so tags and edit indexes stay
    // tied to customs.list even when rows are skipped.
    customs.list.forEachIndexed { index, c ->
        val d = chances.value[c] ?: return@forEachIndexed
        // The chance line takes the weighted width and the 24 dp edit button sits at the end.
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The map value is passed as the combo figure, and b.fraction turns it into the
                // share shown and drawn.
                ChanceLine(
                    "pre-custom-$index",
                    customName(c),
                    b.fraction(d),
                    d,
                )
            }
            // Read here in composition because the semantics block below is not a composable
            // context.
            val editLabel = stringResource(Res.string.custom_edit)
            // The three-dot button that opens the custom-category editor.
            Box(
                modifier = Modifier
                    .padding(start = FloplineTokens.Space.xs)
                    .size(24.dp)
                    .clickable(role = Role.Button) {
                        // Storing this index makes PreflopCustomSection open the editor for this
                        // category.
                        editing.value = index
                    }
                    .semantics { contentDescription = editLabel }
                    .testTag("pre-custom-$index-edit"),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph's own semantics are cleared so screen readers announce only the
                // button's edit description.
                Text(
                    "⋯",
                    color = PokerTheme.colors.muted,
                    style = FloplineType.labelMd,
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
        }
    }
}

