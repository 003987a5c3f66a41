package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.HandCategory
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.equity_results_prompt
import com.selrefen.pokercalc.resources.error_duplicate
import com.selrefen.pokercalc.resources.error_empty_range
import com.selrefen.pokercalc.resources.error_generic
import com.selrefen.pokercalc.resources.error_not_enough_cards
import com.selrefen.pokercalc.resources.error_range_omaha
import com.selrefen.pokercalc.resources.error_ranges_conflict
import com.selrefen.pokercalc.resources.hand_flush
import com.selrefen.pokercalc.resources.hand_four_of_a_kind
import com.selrefen.pokercalc.resources.hand_full_house
import com.selrefen.pokercalc.resources.hand_high_card
import com.selrefen.pokercalc.resources.hand_one_pair
import com.selrefen.pokercalc.resources.hand_straight
import com.selrefen.pokercalc.resources.hand_straight_flush
import com.selrefen.pokercalc.resources.hand_three_of_a_kind
import com.selrefen.pokercalc.resources.hand_two_pair
import com.selrefen.pokercalc.ui.range.RangeTags
import org.jetbrains.compose.resources.stringResource

/** Maps a machine-readable [EquityError] to a localised sentence. */
@Composable
internal fun errorText(error: EquityError): String = when (error.reason) {
    // Any reason not listed here falls through to the generic message.
    EquityException.Reason.DUPLICATE_CARD -> stringResource(Res.string.error_duplicate)
    // Player indices are zero-based, and the message counts from one, so player 0 is shown as
    // player 1.
    EquityException.Reason.EMPTY_RANGE -> stringResource(Res.string.error_empty_range, error.player + 1)
    EquityException.Reason.RANGES_CONFLICT -> stringResource(Res.string.error_ranges_conflict)
    EquityException.Reason.NOT_ENOUGH_CARDS -> stringResource(Res.string.error_not_enough_cards)
    // Unsupported ranges always get the Omaha-specific message, whatever the game.
    EquityException.Reason.RANGE_NOT_SUPPORTED -> stringResource(Res.string.error_range_omaha)
    else -> stringResource(Res.string.error_generic)
}

/** Human-readable hand category name. */
@Composable
fun categoryName(category: HandCategory): String = stringResource(
    when (category) {
        // There is no else branch, so a new HandCategory constant fails to compile until it is
        // given a string here.
        HandCategory.HIGH_CARD -> Res.string.hand_high_card
        HandCategory.ONE_PAIR -> Res.string.hand_one_pair
        HandCategory.TWO_PAIR -> Res.string.hand_two_pair
        HandCategory.THREE_OF_A_KIND -> Res.string.hand_three_of_a_kind
        HandCategory.STRAIGHT -> Res.string.hand_straight
        HandCategory.FLUSH -> Res.string.hand_flush
        HandCategory.FULL_HOUSE -> Res.string.hand_full_house
        HandCategory.FOUR_OF_A_KIND -> Res.string.hand_four_of_a_kind
        HandCategory.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
    },
)

/**
 * Items of the tools master pane.
 *
 *  - three or more players: an [EquitySummary] header for the lead player.
 *  - next card available: [NextCardSection].
 *  - distributions present: the distribution section.
 *  - none of the above: an explanatory prompt.
 */
private fun LazyListScope.toolsPaneItems(
    state: EquityUiState,
    vm: EquityViewModel,
) {
    // Read once so every check below sees the same list.
    val distributions = state.distributions
    // Multi-way: a summary header for the lead player.
    if (state.players.size >= 3) {
        // This item is added only for three or more players. Two-player results have no summary
        // header.
        item(key = "summary") { EquitySummary(state, leadPlayer(state)) }
    }

    if (state.nextCardAvailable) {
        item { NextCardSection(state, vm) }
    }
    if (distributions.isNotEmpty()) {
        item(key = "distribution") { DistributionSection(state, distributions, vm) }
    }
    // This condition must stay the exact negation of the three checks above, so the prompt appears
    // only when no other item was added. A change to any of those conditions has to be repeated
    // here.
    if (!state.nextCardAvailable && distributions.isEmpty() && state.players.size < 3) {
        item {
            Text(
                text = stringResource(Res.string.equity_results_prompt),
            )
        }
    }
}

/** Header item of the inputs pane. */
internal fun LazyListScope.equityInputsHeaderItem(
    vm: EquityViewModel,
    state: EquityUiState,
) = item(key = "header") { Header(state, vm) }

/** Notes item of the inputs pane. */
internal fun LazyListScope.equityInputsNotesItem(vm: EquityViewModel, state: EquityUiState) =
    item(key = "notes") { NotesPreview(state.notes, vm) }

/** Applies a range picked for the analysed player, keeping the default tags. */
private fun applyAnalysingRange(vm: EquityViewModel, player: Int?, range: HandRange) {
    // No tags are passed, so setRange uses its default tags for this range.
    vm.setRange(player, range)
}

/** Applies a range and its tags from the range editor to the edited player. */
private fun applyEditingRange(vm: EquityViewModel, player: Int?, range: HandRange, comboTags: RangeTags) {
    vm.setRange(player, range, comboTags)
}
