/*
 * Ties each text resource to a set of ProFeature values, so one line can stand for several
 * features or for none. Entries keep their declared order through the enum's entries.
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

/**
 * The lines of the list, and the features each one speaks for.
 */
private enum class ProLine(
	val text: StringResource,
	val features: Set<ProFeature>,
) {
	/**
	 * Holds two features, so anything that reads this line's set covers both WEIGHTS and
	 * SUIT_COMBOS.
	 */
	WEIGHTS(
		Res.string.pro_feature_weights,
		setOf(ProFeature.WEIGHTS, ProFeature.SUIT_COMBOS),
	),
	BOARD(Res.string.pro_feature_board, setOf(ProFeature.BOARD_BREAKDOWN)),
	/**
	 * NEXT_CARD and EQUITY_MAP share this single line.
	 */
	HEAT(Res.string.pro_feature_heat, setOf(ProFeature.NEXT_CARD, ProFeature.EQUITY_MAP)),
	GRAPH(Res.string.pro_feature_graph, setOf(ProFeature.EQUITY_GRAPH)),
	OMAHA(Res.string.pro_feature_omaha, setOf(ProFeature.OMAHA_5_6)),
	SHARE(Res.string.pro_feature_share, setOf(ProFeature.SHARE_IMAGE)),
	/**
	 * With an empty set, an all-of check over it is true and an any-of check is false.
	 */
	FUTURE(Res.string.pro_feature_future, emptySet()),
}
