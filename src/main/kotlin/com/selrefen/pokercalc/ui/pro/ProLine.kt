/*
 * Pairs each paywall line with its string resource and the ProFeature values it stands for.
 * Several lines hold a single feature, two hold a pair, and FUTURE holds none.
 */
package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pro_feature_board
import com.selrefen.pokercalc.resources.pro_feature_future
import com.selrefen.pokercalc.resources.pro_feature_graph
import com.selrefen.pokercalc.resources.pro_feature_heat
import com.selrefen.pokercalc.resources.pro_feature_omaha
import com.selrefen.pokercalc.resources.pro_feature_share
import com.selrefen.pokercalc.resources.pro_feature_weights
import org.jetbrains.compose.resources.StringResource

/** One line on the paywall: its text and the features it unlocks. */

internal enum class ProLine(val text: StringResource, val features: Set<ProFeature>) {
    /**
     * Lists two features under one line of text, so WEIGHTS and SUIT_COMBOS share a single paywall
     * entry.
     */
    WEIGHTS(
        Res.string.pro_feature_weights,
        setOf(ProFeature.WEIGHTS, ProFeature.SUIT_COMBOS),
    ),
    BOARD(Res.string.pro_feature_board, setOf(ProFeature.BOARD_BREAKDOWN)),
    /**
     * Like WEIGHTS, bundles two features, NEXT_CARD and EQUITY_MAP, into one line.
     */
    HEAT(Res.string.pro_feature_heat, setOf(ProFeature.NEXT_CARD, ProFeature.EQUITY_MAP)),
    GRAPH(Res.string.pro_feature_graph, setOf(ProFeature.EQUITY_GRAPH)),
    OMAHA(Res.string.pro_feature_omaha, setOf(ProFeature.OMAHA_5_6)),
    SHARE(Res.string.pro_feature_share, setOf(ProFeature.SHARE_IMAGE)),

    /** Listed without unlocking anything. */
    FUTURE(Res.string.pro_feature_future, emptySet()),
}
