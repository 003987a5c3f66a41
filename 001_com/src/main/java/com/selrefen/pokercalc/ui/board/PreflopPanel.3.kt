package com.selrefen.pokercalc.ui.board

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.FlopAtlas
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_title
import com.selrefen.pokercalc.ui.components.LedgerSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PreflopCustomSection(
    customs: CustomCategoriesUi,
    atlas: FlopAtlas?,
    range: HandRange,
    subset: FlopSubset,
    b: PreflopBreakdown,
) {
    // Without an atlas the section is not shown at all and no chances are computed.
    if (atlas == null) return
    // Шансы категорий считаются в фоне и пересчитываются при смене атласа, диапазона, подмножества или списка.
    val chances by produceState(emptyMap<CustomCategory, Double>(), atlas, range, subset, customs.list) {
        // Rows first render with the empty map, then update once this background computation
        // finishes.
        value = withContext(Dispatchers.Default) { customs.chancesOf(atlas, range, subset) }
    }
    // Null means no category is being edited.
    val editing = remember { mutableStateOf<Int?>(null) }
    val adding = remember { mutableStateOf(false) }
    val count: @Composable (CustomCategory) -> String = { categoryLabel(it) }
    if (adding.value) {
        CustomCategoryDialog(
            initial = null, labelOf = count,
            onSave = { customs.onEdit(customs.list.size, it) },
            onDelete = null, onDismiss = { adding.value = false },
        )
    }
    editing.value?.let { idx ->
        val cur = customs.list.getOrNull(idx) ?: return@let
        CustomCategoryDialog(
            initial = cur, labelOf = count,
            onSave = { customs.onEdit(idx, it) }, onDelete = { customs.onDelete(idx) },
            onDismiss = { editing.value = null },
        )
    }
    LedgerSection(
        title = stringResource(Res.string.custom_title),
        isEmpty = customs.list.isEmpty(),
        header = { addRow(adding, this) },
        content = { categoryRows(customs, chances, b, editing, this) },
    )
}

/** Переключает элемент во множестве; последний элемент не снимается — тогда возвращается
 *  тот же инстанс, чтобы множество не опустело. */
private fun <T> Set<T>.toggled(item: T): Set<T> =
    if (contains(item)) (minus(item).ifEmpty { this }) else plus(item)
