/*
 * Lists eight features, each carrying a fixed lowercase snake_case string id alongside its
 * constant name.
 */
package com.selrefen.pokercalc.billing

enum class ProFeature(val id: String) {
    WEIGHTS("weights"),
    SUIT_COMBOS("suit_combos"),
    BOARD_BREAKDOWN("board_breakdown"),
    NEXT_CARD("next_card"),
    EQUITY_MAP("equity_map"),
    EQUITY_GRAPH("equity_graph"),
    SHARE_IMAGE("share_image"),
    OMAHA_5_6("omaha_5_6")
}
