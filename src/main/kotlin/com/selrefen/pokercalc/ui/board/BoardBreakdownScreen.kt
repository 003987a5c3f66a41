/*
 * Presents how a player's hand range splits across the current board as a Compose screen. The
 * screen recomputes the breakdown from the range, board, dead-card mask and custom categories,
 * then keeps one filter object for the current range and board. With an empty board it shows the
 * preflop panel; otherwise it shows the analysis panel with a history row and a grid coloured by
 * the filter. Keeping a selection goes through the filter, which returns the narrowed range and
 * tags to the caller's onKeep. Category rows combine each stat's share with equity summed from
 * simulation results, and the item classes map lazy-list indices to those rows, keys and content
 * types.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.withCustom
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.bench_on_board_range_hint
import com.selrefen.pokercalc.resources.board_breakdown_hint
import com.selrefen.pokercalc.resources.board_breakdown_title
import com.selrefen.pokercalc.resources.board_draws
import com.selrefen.pokercalc.resources.board_made
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.equity_short
import com.selrefen.pokercalc.resources.keep_selected
import com.selrefen.pokercalc.resources.street_flop_name
import com.selrefen.pokercalc.resources.street_preflop
import com.selrefen.pokercalc.resources.street_river_name
import com.selrefen.pokercalc.resources.street_turn_name
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.equity.RangeStep
import com.selrefen.pokercalc.ui.range.RangeHighlightGrid
import com.selrefen.pokercalc.ui.range.RangeTags
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.range.formatCombos
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Разложение диапазона игрока по текущему борду. До флопа показывается панель
 * префлопа ([PreflopPanel]); на борде — [BoardAnalysisPanel] с фильтром,
 * историей сужений диапазона и сеткой с подсветкой отобранных комбо.
 */
@Composable
fun BoardBreakdownScreen(
    playerLabel: String,
    range: HandRange,
    tags: RangeTags,
    board: List<Card>,
    deadMask: Long,
    stats: com.selrefen.pokercalc.engine.RangeBreakdown?,
    subrangeNames: List<String>,
    history: List<RangeStep>,
    onRestore: (Int) -> Unit,
    onKeep: (HandRange, RangeTags) -> Unit,
    onClose: () -> Unit,
    contentPadding: PaddingValues,
    subset: FlopSubset = FlopSubset.ALL,
    onSubset: (FlopSubset) -> Unit = {},
    onRandomFlop: () -> Unit = {},
) {
    // Системный «назад» закрывает экран.
    NavigationBackHandler(
        rememberNavigationEventState(NavigationEventInfo.None),
        onBackCompleted = onClose,
    )
    // Без карт на борде разложения нет.
    val preflop = board.isEmpty()
    // Custom categories are optional; with no provider or list they become an empty list, so
    // withCustom adds nothing.
    val customs = LocalCustomCategories.current?.list.orEmpty()
    // Keyed on customs as well as range, board and dead mask, so editing custom categories
    // recomputes the breakdown. The preflop flag needs no key of its own because it follows from
    // board.
    val breakdown = remember(range, board, deadMask, customs) {
        if (preflop) null
        else BoardAnalysis.breakdown(range, board, deadMask).withCustom(customs, range)
    }
    // Фильтр сбрасывается при смене диапазона или борда.
    val filter = remember(range, board) { BoardFilter() }
    // Only the top and bottom of contentPadding are applied; each child sets its own horizontal
    // padding.
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding()),
    ) {
        // Header row holding the back action, the title and the board preview.
        androidx.compose.foundation.layout.Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // The back action calls the same onClose as the system back handler, so both exits
            // behave alike.
            com.selrefen.pokercalc.ui.components.IconAction(
                stringResource(Res.string.back), onClose, Modifier.testTag("board-close"),
            ) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
            // The title takes weight 1f, which pushes the board preview to the right edge and lets
            // long player labels shrink instead of crowding out the cards.
            androidx.compose.material3.Text(
                org.jetbrains.compose.resources.stringResource(Res.string.board_breakdown_title, playerLabel),
                Modifier.weight(1f), style = com.selrefen.pokercalc.ui.theme.FloplineType.titleLg,
            )
            // Shows as many slots as the board has cards, from three on the flop to five on the
            // river.
            androidx.compose.foundation.layout.Row(
                Modifier.padding(end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Маленькие карты борда — только превью.
                board.forEach { card -> CardSlot(card, width = 26.dp) }
            }
        }

        // An empty range is checked first, so the hint replaces both the preflop panel and the
        // analysis even when board cards are present.
        if (range.isEmpty) {
            androidx.compose.material3.Text(
                org.jetbrains.compose.resources.stringResource(Res.string.bench_on_board_range_hint, playerLabel),
                modifier = Modifier.padding(16.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        } else if (breakdown == null) {
            // До флопа — панель префлопа; случайный флоп сразу закрывает экран.
            val closeAfterRandom: () -> Unit = {
                onRandomFlop()
                onClose()
            }
            // weight(1f) gives the panel all height left under the header.
            PreflopPanel(
                range = range,
                subset = subset,
                onSubset = onSubset,
                onRandomFlop = closeAfterRandom,
                modifier = Modifier.weight(1f),
            )
        } else {
            // The hint sits above the analysis and is shown only when a breakdown exists.
            Text(
                stringResource(Res.string.board_breakdown_hint),
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Palette indexed by the numbers the filter returns. Every index coming from
            // filter.lit must be below FILTER_COLOURS, or fc[i] throws.
            val fc = (0 until FILTER_COLOURS).map { filterColor(it) }
            // The filter, not this screen, decides which combos survive. It builds the narrowed
            // range and tags from the same breakdown, board and dead mask the screen shows.
            val onKeepViaFilter: () -> Unit = {
                val (r, t) = filter.keep(range, tags, breakdown, board, deadMask)
                onKeep(r, t)
            }
            // The analysis panel receives the shared filter, so its checkbox state and the grid
            // highlight read the same selection.
            BoardAnalysisPanel(
                breakdown = breakdown,
                range = range,
                stats = stats,
                filter = filter,
                subrangeNames = subrangeNames,
                onKeep = onKeepViaFilter,
                modifier = Modifier.weight(1f),
                top = {
                    RangeHistoryRow(history, range, onRestore)
                },
                grid = {
                    // Мини-сетка: комбо, отобранные фильтром, подсвечены цветами фильтра.
                    RangeHighlightGrid(
                        range = range,
                        highlight = filter.lit(breakdown)?.mapValues { (_, i) -> fc[i] },
                        deadMask = deadMask,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                },
            )
        }
    }
}

/**
 * История сужений диапазона: тап по шагу вызывает [onRestore] с его индексом.
 * Последний чип — текущий диапазон [current] с числом комбо.
 */
@Composable
public fun RangeHistoryRow(
    history: List<RangeStep>,
    current: HandRange,
    onRestore: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no history the whole row is hidden, including the chip for the current range.
    if (history.isEmpty()) return
    // FlowRow wraps long histories onto further lines instead of scrolling them.
    FlowRow(
        modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .testTag("range-history"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // The index passed to onRestore is the step's position in history. Each chip is followed
        // by an arrow, so the last arrow points at the current-range chip.
        history.forEachIndexed { i, step ->
            InkChip(selected = false, { onRestore(i) }, Modifier.testTag("history-$i"), height = 28.dp) {
                // Each label joins the street reached at that step with the step's weighted combo
                // count, e.g. "Flop · 412".
                Text("${streetName(step.boardCards)} · ${formatCombos(step.range.weightedSize)}", style = FloplineType.labelMd)
            }
            Text("→", color = MaterialTheme.colorScheme.onSurfaceVariant, style = FloplineType.labelMd)
        }
        // Текущий диапазон — выделенный чип без действия.
        InkChip(selected = true, { }, height = 28.dp) {
            // Uses weightedSize like the history chips, so partial-weight combos count
            // fractionally here too.
            Text(formatCombos(current.weightedSize), style = FloplineType.labelMd)
        }
    }
}

/**
 * Maps a board-card count to a street label. 0 to 2 cards count as preflop, 3 as flop and 4 as
 * turn, and 5 or more fall through to river.
 */
@Composable
fun streetName(boardCards: Int): String = stringResource(when {
    boardCards < 3 -> Res.string.street_preflop
    boardCards == 3 -> Res.string.street_flop_name
    boardCards == 4 -> Res.string.street_turn_name
    else -> Res.string.street_river_name
})

/**
 * One category row: checkbox, name with its share bar, the share, and its
 * combos with showdown equity when simulation results are available.
 */
@Composable
private fun CategoryRow(
    name: String,
    stat: CategoryStat,
    fraction: Double,
    range: HandRange,
    stats: RangeBreakdown?,
    checked: Boolean,
    tag: String,
    onToggle: () -> Unit,
) {
    // Equity is pooled over all combos of the category, not averaged per combo. Combos with more
    // samples therefore weigh more, and with no stats the row shows no equity.
    val equity = stats?.let {
        var samples = 0L
        var units = 0L
        for (combo in stat.combos) {
            samples += it.samples[combo]
            units += it.shareUnits[combo]
        }
        // units are in SHARE_UNIT per sample, so 200 samples with units of 100 × SHARE_UNIT give
        // 0.5. With zero samples the result is null and the suffix is dropped.
        if (samples == 0L) null else units.toDouble() / (samples * RangeBreakdown.SHARE_UNIT)
    }
    // The whole row is clickable and calls the same onToggle as the checkbox. The background
    // switches colour with checked so the selection is visible beyond the box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .background(if (checked) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer)
            .padding(end = 12.dp, top = 2.dp, bottom = 2.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new value from the checkbox is ignored. Only onToggle changes state, so the box
        // always mirrors the caller's selection.
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Column(modifier = Modifier.weight(3f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            // Grey track spanning the name column; the coloured bar inside it shows the share.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // The bar's width is fraction of the track, so a 0.25 share fills a quarter of it.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.toFloat())
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // fill = false lets the numbers column shrink to its text, and the name column keeps the
        // larger 3f weight.
        Column(modifier = Modifier.weight(2f, fill = false), horizontalAlignment = Alignment.End) {
            Text(formatPercent(fraction), style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold)
            // Combo weight is always shown; the equity part is appended only when equity was
            // computed.
            Text(
                combosText(stat.weight) +
                    if (equity == null) "" else " · " + stringResource(
                        Res.string.equity_short, formatPercent(equity, 0)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
            )
        }
    }
}

// Row of the draw list; a click toggles the draw in the selection.
class DrawItem(
    val items: List<*>,
    val boardBreakdown: BoardBreakdown,
    val handRange: HandRange,
    val rangeBreakdown: RangeBreakdown,
    val selectedState: MutableState<Set<Any?>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // items must hold map entries with a DrawType key and a CategoryStat value; any other
        // element fails these casts.
        val entry = items[index] as Map.Entry<*, *>
        val draw = entry.key as DrawType
        val stat = entry.value as CategoryStat
        CategoryRow(
            drawName(draw),
            stat,
            boardBreakdown.fraction(stat),
            handRange,
            rangeBreakdown,
            selectedState.value.contains(draw),
            "draw-" + draw.name,
            remember(selectedState, draw) {
                {
                    // Builds a new set with the draw added or removed and assigns it to the state,
                    // so readers of selectedState recompose. The lambda is remembered per state
                    // and draw so rows get a stable callback.
                    selectedState.value =
                        if (selectedState.value.contains(draw)) selectedState.value - draw else selectedState.value + draw
                }
            },
        )
    }
}

// Row of the made-hand list; a click toggles the hand in the selection.
class MadeHandItem(
    val items: List<*>,
    val boardBreakdown: BoardBreakdown,
    val handRange: HandRange,
    val rangeBreakdown: RangeBreakdown,
    val selectedState: MutableState<Set<Any?>>,
) {
    /**
     * Same row adapter as DrawItem, but for made hands, with tags prefixed "made-" so both lists
     * can share one selection set.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Each element must be a map entry with a MadeHand key and CategoryStat value; any other
        // element fails the cast.
        val entry = items[index] as Map.Entry<*, *>
        val madeHand = entry.key as MadeHand
        val stat = entry.value as CategoryStat
        CategoryRow(
            madeName(madeHand),
            stat,
            boardBreakdown.fraction(stat),
            handRange,
            rangeBreakdown,
            selectedState.value.contains(madeHand),
            "made-" + madeHand.name,
            remember(selectedState, madeHand) {
                {
                    // Toggles membership by building a new set, as for draws, so the shared
                    // selection changes by assignment, not by mutation.
                    selectedState.value =
                        if (selectedState.value.contains(madeHand)) selectedState.value - madeHand else selectedState.value + madeHand
                }
            },
        )
    }
}

/**
 * Turns an index into the key of the item at that position; the key function must return a
 * non-null value.
 */
class ItemKeyAt(val key: (Any?) -> Any, val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any = key(items[index])
}

/**
 * Same index-to-key mapping, but it allows null keys, which lets DefaultItemKey be used.
 */
class NullableItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}

/**
 * Turns an index into the content type of the item at that position, so items of one type can be
 * grouped.
 */
class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * A second index-to-content-type adapter with private fields; it computes exactly what
 * ItemContentTypeAt does.
 */
class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every item, so no item gets a custom key.
 */
object DefaultItemKey : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}

/**
 * Returns null for every item, so all items share one content type.
 */
object DefaultItemContentType : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}
