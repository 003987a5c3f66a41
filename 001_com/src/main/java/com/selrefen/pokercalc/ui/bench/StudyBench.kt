package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.ui.board.CustomCategoriesUi
import com.selrefen.pokercalc.ui.board.LocalCustomCategories
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.potodds.PotOddsUiState
import com.selrefen.pokercalc.ui.potodds.PotOddsViewModel
import com.selrefen.pokercalc.ui.theme.FloplineTokens

private val G = FloplineTokens.Space

/**
 * The Study bench. Takes the single owned [state] + [vm] plus the transient [potOdds] +
 * [potOddsVm], and lays its content out inside the shared custom categories.
 */
@Composable
fun StudyBench(
    state: EquityUiState,
    vm: EquityViewModel,
    potOdds: PotOddsUiState,
    potOddsVm: PotOddsViewModel,
    contentPadding: PaddingValues,
    wide: Boolean,
    modifier: Modifier = Modifier,
) {
    // The provider wraps the whole content so every section of the bench shares one categories
    // value.
    ProvideCustomCategories(state, vm) {
        studyBenchContent(state, vm, potOdds, potOddsVm, contentPadding, wide, modifier)
    }
}

/** Provide the shared [LocalCustomCategories] once, over the bench's [content]. */
@Composable
internal fun ProvideCustomCategories(
    state: EquityUiState,
    vm: EquityViewModel,
    content: @Composable () -> Unit,
) {
    // Keyed on the list and vm, so the same CustomCategoriesUi is reused until either changes
    // rather than a new value being provided on every recomposition.
    val customCategories = remember(state.customCategories, vm) {
        CustomCategoriesUi(
            items = state.customCategories,
            save = vm::saveCustomCategory,
            remove = vm::deleteCustomCategory,
        )
    }
    // Everything inside content, nested composables included, reads this single instance from
    // LocalCustomCategories.
    CompositionLocalProvider(LocalCustomCategories provides customCategories, content)
}
