package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.calc.FlopAtlasHolder
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.flops_all
import com.selrefen.pokercalc.resources.flops_count
import com.selrefen.pokercalc.ui.components.formatGrouped
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

private val Space_2 = FloplineTokens.Space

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
    contentPadding: PaddingValues = PaddingValues(horizontal = Space_2.gutterPhone, vertical = Space_2.sm),
) {
    // Подстраховка: если атлас ещё не построен — запускаем построение сами.
    LaunchedEffect(Unit) { FlopAtlasHolder.ensure() }
    val atlas by FlopAtlasHolder.atlas.collectAsState()

    // Restarts whenever the atlas, range or subset changes. Until the atlas exists, breakdown
    // stays null. The breakdown is computed on Dispatchers.Default to keep it off the UI thread.
    // Because produceState keeps its state across restarts, the previous breakdown stays on screen
    // until the new one replaces it.
    val breakdown by produceState<PreflopBreakdown?>(null, atlas, range, subset) {
        val a = atlas ?: return@produceState
        value = withContext(Dispatchers.Default) {
            breakdownOf(a, range, subset)
        }
    }

    var editing by remember { mutableStateOf(false) }
    val customsUi = LocalCustomCategories.current

    // The dialog is composed only while editing is true. It clears the flag itself on dismiss.
    if (editing) {
        FlopSubsetDialog(
            subset = subset,
            onSubset = onSubset,
            onRandomFlop = onRandomFlop,
            onDismiss = { editing = false },
        )
    }

    LazyColumn(
        // Весь блок preflop-сайдбара одним списком.
        modifier = modifier.testTag("preflop-list"),
        contentPadding = contentPadding,
    ) {
        buildListContent(customsUi, subset, onRandomFlop, { editing = true }, breakdown, range, atlas, this)
    }
}

/** Подпись масштаба: число флопов и их доля от всех 22 100. */
@Composable
private fun subsetSummary(subset: FlopSubset, flops: Int): String {
    val prefix = if (subset.isAll()) "${stringResource(Res.string.flops_all)} · " else ""
    return prefix + stringResource(
        Res.string.flops_count,
        flops.formatGrouped(),
        (flops / 22_100.0).formatPercent(),
    )
}
