/*
 * Turns engine classification enums into display text. Each composable function switches over one
 * enum and passes the matching resource key to stringResource, which resolves it during
 * composition. No when block has an else branch, so each must cover every entry and a new enum
 * constant will not compile until it gets a key. Callers must themselves be composable.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.Strength
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.draw_backdoor
import com.selrefen.pokercalc.resources.draw_combo
import com.selrefen.pokercalc.resources.draw_flush
import com.selrefen.pokercalc.resources.draw_gutshot
import com.selrefen.pokercalc.resources.draw_oesd
import com.selrefen.pokercalc.resources.draw_overcards
import com.selrefen.pokercalc.resources.hand_flush
import com.selrefen.pokercalc.resources.hand_four_of_a_kind
import com.selrefen.pokercalc.resources.hand_full_house
import com.selrefen.pokercalc.resources.hand_straight
import com.selrefen.pokercalc.resources.hand_straight_flush
import com.selrefen.pokercalc.resources.hand_two_pair
import com.selrefen.pokercalc.resources.made_ace_high
import com.selrefen.pokercalc.resources.made_middle_pair
import com.selrefen.pokercalc.resources.made_nothing
import com.selrefen.pokercalc.resources.made_overpair
import com.selrefen.pokercalc.resources.made_plays_board
import com.selrefen.pokercalc.resources.made_set
import com.selrefen.pokercalc.resources.made_top_pair
import com.selrefen.pokercalc.resources.made_trips
import com.selrefen.pokercalc.resources.made_underpair
import com.selrefen.pokercalc.resources.made_weak_pair
import com.selrefen.pokercalc.resources.strength_bottom_set
import com.selrefen.pokercalc.resources.strength_good_kicker
import com.selrefen.pokercalc.resources.strength_lower_straight
import com.selrefen.pokercalc.resources.strength_lower_two
import com.selrefen.pokercalc.resources.strength_middle_set
import com.selrefen.pokercalc.resources.strength_nut_flush
import com.selrefen.pokercalc.resources.strength_nut_straight
import com.selrefen.pokercalc.resources.strength_second_nut_flush
import com.selrefen.pokercalc.resources.strength_top_and_lower
import com.selrefen.pokercalc.resources.strength_top_kicker
import com.selrefen.pokercalc.resources.strength_top_set
import com.selrefen.pokercalc.resources.strength_top_two
import com.selrefen.pokercalc.resources.strength_weak_kicker
import com.selrefen.pokercalc.resources.strength_weaker_flush
import org.jetbrains.compose.resources.stringResource

/** Localized product-language name for an engine [MadeHand] category. */
@Composable
internal fun madeName(made: MadeHand): String =
    stringResource(
        when (made) {
            // Complete hand ranks reuse the hand_ keys, while the categories further down use
            // made_ keys.
            MadeHand.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
            MadeHand.QUADS -> Res.string.hand_four_of_a_kind
            MadeHand.FULL_HOUSE -> Res.string.hand_full_house
            MadeHand.FLUSH -> Res.string.hand_flush
            MadeHand.STRAIGHT -> Res.string.hand_straight
            // SET and TRIPS get separate keys, so the two three-of-a-kind categories read
            // differently.
            MadeHand.SET -> Res.string.made_set
            MadeHand.TRIPS -> Res.string.made_trips
            MadeHand.TWO_PAIR -> Res.string.hand_two_pair
            // Each pair category resolves to its own key rather than to one shared pair label.
            MadeHand.OVERPAIR -> Res.string.made_overpair
            MadeHand.TOP_PAIR -> Res.string.made_top_pair
            MadeHand.UNDERPAIR -> Res.string.made_underpair
            MadeHand.MIDDLE_PAIR -> Res.string.made_middle_pair
            MadeHand.WEAK_PAIR -> Res.string.made_weak_pair
            MadeHand.ACE_HIGH -> Res.string.made_ace_high
            MadeHand.NOTHING -> Res.string.made_nothing
            // PLAYS_BOARD also needs an entry, because leaving it out of the when would break
            // compilation.
            MadeHand.PLAYS_BOARD -> Res.string.made_plays_board
        },
    )

/** Localized name for an engine [DrawType]. */
@Composable
internal fun drawName(draw: DrawType): String =
    stringResource(
        when (draw) {
            // Draw keys drop the _DRAW suffix of the enum names, so COMBO_DRAW becomes draw_combo.
            DrawType.COMBO_DRAW -> Res.string.draw_combo
            DrawType.FLUSH_DRAW -> Res.string.draw_flush
            DrawType.OESD -> Res.string.draw_oesd
            DrawType.GUTSHOT -> Res.string.draw_gutshot
            // BACKDOOR_FLUSH_DRAW maps to the shortened key draw_backdoor.
            DrawType.BACKDOOR_FLUSH_DRAW -> Res.string.draw_backdoor
            DrawType.OVERCARDS -> Res.string.draw_overcards
        },
    )

/**
 * Public, unlike madeName and drawName. Each Strength entry maps to a strength_ key.
 */
@Composable
fun strengthName(strength: Strength): String = stringResource(
    when (strength) {
        // Flushes come in three tiers (nut, second nut and weaker), each with its own key.
        Strength.NUT_FLUSH -> Res.string.strength_nut_flush
        Strength.SECOND_NUT_FLUSH -> Res.string.strength_second_nut_flush
        Strength.WEAKER_FLUSH -> Res.string.strength_weaker_flush
        // Straights have only two tiers, nut and lower.
        Strength.NUT_STRAIGHT -> Res.string.strength_nut_straight
        Strength.LOWER_STRAIGHT -> Res.string.strength_lower_straight
        // Sets are split three ways: top, middle and bottom.
        Strength.TOP_SET -> Res.string.strength_top_set
        Strength.MIDDLE_SET -> Res.string.strength_middle_set
        Strength.BOTTOM_SET -> Res.string.strength_bottom_set
        // Two-pair tiers run top two, then top and lower, then lower two.
        Strength.TOP_TWO -> Res.string.strength_top_two
        Strength.TOP_AND_LOWER -> Res.string.strength_top_and_lower
        Strength.LOWER_TWO -> Res.string.strength_lower_two
        // The kicker tiers (top, good and weak) close the when.
        Strength.TOP_KICKER -> Res.string.strength_top_kicker
        Strength.GOOD_KICKER -> Res.string.strength_good_kicker
        Strength.WEAK_KICKER -> Res.string.strength_weak_kicker
    },
)
