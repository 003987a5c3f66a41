package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquityResult
import com.selrefen.pokercalc.engine.HandCategory
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.duration_ms
import com.selrefen.pokercalc.resources.duration_s
import com.selrefen.pokercalc.resources.error_duplicate
import com.selrefen.pokercalc.resources.error_empty_range
import com.selrefen.pokercalc.resources.error_generic
import com.selrefen.pokercalc.resources.error_not_enough_cards
import com.selrefen.pokercalc.resources.error_ranges_conflict
import com.selrefen.pokercalc.resources.error_range_omaha
import com.selrefen.pokercalc.resources.hand_four_of_a_kind
import com.selrefen.pokercalc.resources.hand_flush
import com.selrefen.pokercalc.resources.hand_full_house
import com.selrefen.pokercalc.resources.hand_high_card
import com.selrefen.pokercalc.resources.hand_one_pair
import com.selrefen.pokercalc.resources.hand_straight
import com.selrefen.pokercalc.resources.hand_straight_flush
import com.selrefen.pokercalc.resources.hand_three_of_a_kind
import com.selrefen.pokercalc.resources.hand_two_pair
import com.selrefen.pokercalc.resources.method_exact
import com.selrefen.pokercalc.resources.method_monte_carlo
import com.selrefen.pokercalc.ui.components.formatCount
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Describes how [result] was computed and on how many samples. */
@Composable
fun methodText(result: EquityResult): String = when (result.method) {
    // Sample counts of 10,000 and more choose their plural form as 1000.
    EquityMethod.EXACT -> pluralStringResource(
        Res.plurals.method_exact,
        if (result.samples < 10_000L) result.samples.toInt() else 1000,
        formatCount(result.samples)
    )
    // Monte Carlo results take no plural form; the standard error is shown as a percentage with
    // two decimals.
    EquityMethod.MONTE_CARLO -> stringResource(
        Res.string.method_monte_carlo,
        formatCount(result.samples),
        formatPercent(result.standardError, 2)
    )
}

/** Milliseconds below one second, otherwise seconds with one decimal. */
@Composable
private fun durationText(millis: Long): String =
    if (millis < 1000L) stringResource(Res.string.duration_ms, millis.toString())
    else stringResource(Res.string.duration_s, formatFixed(millis / 1000.0, 1))

/**
 * Turns an equity failure into a message. Only an empty range names a player, so that branch
 * returns early with its argument; every other message takes none.
 */
@Composable
private fun errorText(error: EquityError): String {
    // The else branch sends any reason not listed here to the generic message, so an unlisted
    // reason still shows text.
    val res = when (error.reason) {
        EquityException.Reason.DUPLICATE_CARD -> Res.string.error_duplicate
        // Players are shown 1-based.
        EquityException.Reason.EMPTY_RANGE -> return stringResource(Res.string.error_empty_range, error.player + 1)
        EquityException.Reason.RANGES_CONFLICT -> Res.string.error_ranges_conflict
        EquityException.Reason.NOT_ENOUGH_CARDS -> Res.string.error_not_enough_cards
        EquityException.Reason.RANGE_NOT_SUPPORTED -> Res.string.error_range_omaha
        else -> Res.string.error_generic
    }
    // Reached only by branches whose messages take no format arguments.
    return stringResource(res)
}

/** Maps a hand category to its translated label. */
@Composable
fun categoryName(category: HandCategory): String = stringResource(when (category) {
    // This when has no else branch, so a new HandCategory constant fails to compile until it gets
    // a label here.
    HandCategory.HIGH_CARD -> Res.string.hand_high_card
    HandCategory.ONE_PAIR -> Res.string.hand_one_pair
    HandCategory.TWO_PAIR -> Res.string.hand_two_pair
    HandCategory.THREE_OF_A_KIND -> Res.string.hand_three_of_a_kind
    HandCategory.STRAIGHT -> Res.string.hand_straight
    HandCategory.FLUSH -> Res.string.hand_flush
    HandCategory.FULL_HOUSE -> Res.string.hand_full_house
    HandCategory.FOUR_OF_A_KIND -> Res.string.hand_four_of_a_kind
    HandCategory.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
})
