/*
 * Turns the engine's enum values for made hands, draws and strength labels into display text. Each
 * of the three composable functions picks a string resource key with a when expression over its
 * enum. It then passes that key to stringResource, which resolves it for the current locale during
 * composition. Because each when is used as an expression with no else branch, adding an enum
 * constant without a matching mapping fails to compile.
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

/**
 * Must be called from a composable context, since stringResource reads the resource environment.
 * Six of the sixteen constants use hand_ keys and the other ten use made_ keys, so both resource
 * families must exist for every locale.
 */
@Composable
fun madeName(made: MadeHand): String = stringResource(
    when (made) {
        MadeHand.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
        MadeHand.QUADS -> Res.string.hand_four_of_a_kind
        MadeHand.FULL_HOUSE -> Res.string.hand_full_house
        MadeHand.FLUSH -> Res.string.hand_flush
        MadeHand.STRAIGHT -> Res.string.hand_straight
        // SET and TRIPS each get their own key, so the UI keeps these two three-of-a-kind
        // constants apart rather than showing one shared label.
        MadeHand.SET -> Res.string.made_set
        MadeHand.TRIPS -> Res.string.made_trips
        // TWO_PAIR uses the hand_ family like the five rows above it, while the pair, high-card
        // and remaining rows below draw on made_ keys.
        MadeHand.TWO_PAIR -> Res.string.hand_two_pair
        MadeHand.OVERPAIR -> Res.string.made_overpair
        MadeHand.TOP_PAIR -> Res.string.made_top_pair
        MadeHand.UNDERPAIR -> Res.string.made_underpair
        MadeHand.MIDDLE_PAIR -> Res.string.made_middle_pair
        MadeHand.WEAK_PAIR -> Res.string.made_weak_pair
        MadeHand.ACE_HIGH -> Res.string.made_ace_high
        MadeHand.NOTHING -> Res.string.made_nothing
        // PLAYS_BOARD comes after NOTHING here, but order does not matter because each branch
        // matches exactly one constant.
        MadeHand.PLAYS_BOARD -> Res.string.made_plays_board
    },
)

/**
 * Maps each of the six DrawType constants to one draw_ key. COMBO_DRAW has its own text and is not
 * built by joining the flush and straight-draw strings.
 */
@Composable
fun drawName(draw: DrawType): String = stringResource(
    when (draw) {
        DrawType.COMBO_DRAW -> Res.string.draw_combo
        DrawType.FLUSH_DRAW -> Res.string.draw_flush
        DrawType.OESD -> Res.string.draw_oesd
        DrawType.GUTSHOT -> Res.string.draw_gutshot
        DrawType.BACKDOOR_FLUSH_DRAW -> Res.string.draw_backdoor
        DrawType.OVERCARDS -> Res.string.draw_overcards
    },
)

/**
 * Covers all fourteen Strength constants with strength_ keys, grouped in the order flush,
 * straight, set, two-pair and kicker labels. As in the other two functions, the choice of key
 * happens before stringResource is called.
 */
@Composable
fun strengthName(strength: Strength): String = stringResource(
    when (strength) {
        Strength.NUT_FLUSH -> Res.string.strength_nut_flush
        Strength.SECOND_NUT_FLUSH -> Res.string.strength_second_nut_flush
        Strength.WEAKER_FLUSH -> Res.string.strength_weaker_flush
        Strength.NUT_STRAIGHT -> Res.string.strength_nut_straight
        Strength.LOWER_STRAIGHT -> Res.string.strength_lower_straight
        Strength.TOP_SET -> Res.string.strength_top_set
        Strength.MIDDLE_SET -> Res.string.strength_middle_set
        Strength.BOTTOM_SET -> Res.string.strength_bottom_set
        Strength.TOP_TWO -> Res.string.strength_top_two
        Strength.TOP_AND_LOWER -> Res.string.strength_top_and_lower
        Strength.LOWER_TWO -> Res.string.strength_lower_two
        Strength.TOP_KICKER -> Res.string.strength_top_kicker
        Strength.GOOD_KICKER -> Res.string.strength_good_kicker
        Strength.WEAK_KICKER -> Res.string.strength_weak_kicker
    },
)
