package com.selrefen.pokercalc.ui.board

import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.draw_backdoor
import com.selrefen.pokercalc.resources.draw_combo
import com.selrefen.pokercalc.resources.draw_flush
import com.selrefen.pokercalc.resources.draw_gutshot
import com.selrefen.pokercalc.resources.draw_oesd
import com.selrefen.pokercalc.resources.draw_overcards
import com.selrefen.pokercalc.resources.hand_four_of_a_kind
import com.selrefen.pokercalc.resources.hand_flush
import com.selrefen.pokercalc.resources.hand_full_house
import com.selrefen.pokercalc.resources.hand_straight
import com.selrefen.pokercalc.resources.hand_straight_flush
import com.selrefen.pokercalc.resources.hand_two_pair
import com.selrefen.pokercalc.resources.made_ace_high
import com.selrefen.pokercalc.resources.made_middle_pair
import com.selrefen.pokercalc.resources.made_nothing
import com.selrefen.pokercalc.resources.made_overpair
import com.selrefen.pokercalc.resources.made_set
import com.selrefen.pokercalc.resources.made_top_pair
import com.selrefen.pokercalc.resources.made_trips
import com.selrefen.pokercalc.resources.made_underpair
import com.selrefen.pokercalc.resources.made_weak_pair
import org.jetbrains.compose.resources.stringResource

/** Localized product-language name for an engine [MadeHand] category. */
@Composable
internal fun madeName(made: MadeHand): String =
    stringResource(
        when (made) {
            // No else branch, so this when covers every MadeHand value and a new engine category
            // will not compile until it gets a string here.
            MadeHand.STRAIGHT_FLUSH -> Res.string.hand_straight_flush
            // The enum name QUADS and the resource key four_of_a_kind differ, so match them by
            // meaning, not by spelling.
            MadeHand.QUADS -> Res.string.hand_four_of_a_kind
            MadeHand.FULL_HOUSE -> Res.string.hand_full_house
            MadeHand.FLUSH -> Res.string.hand_flush
            MadeHand.STRAIGHT -> Res.string.hand_straight
            // SET and TRIPS keep separate strings even though both are three of a kind.
            MadeHand.SET -> Res.string.made_set
            MadeHand.TRIPS -> Res.string.made_trips
            // Strong categories use hand_* keys and the rest use made_* keys, so check the prefix
            // when adding a category.
            MadeHand.TWO_PAIR -> Res.string.hand_two_pair
            MadeHand.OVERPAIR -> Res.string.made_overpair
            MadeHand.TOP_PAIR -> Res.string.made_top_pair
            MadeHand.UNDERPAIR -> Res.string.made_underpair
            MadeHand.MIDDLE_PAIR -> Res.string.made_middle_pair
            MadeHand.WEAK_PAIR -> Res.string.made_weak_pair
            MadeHand.ACE_HIGH -> Res.string.made_ace_high
            MadeHand.NOTHING -> Res.string.made_nothing
        },
    )

/** Localized name for an engine [DrawType]. */
@Composable
internal fun drawName(draw: DrawType): String =
    stringResource(
        when (draw) {
            // This when also has no else branch, so every DrawType needs a string here before the
            // code compiles.
            DrawType.COMBO_DRAW -> Res.string.draw_combo
            DrawType.FLUSH_DRAW -> Res.string.draw_flush
            DrawType.OESD -> Res.string.draw_oesd
            DrawType.GUTSHOT -> Res.string.draw_gutshot
            DrawType.BACKDOOR_FLUSH_DRAW -> Res.string.draw_backdoor
            DrawType.OVERCARDS -> Res.string.draw_overcards
        },
    )
