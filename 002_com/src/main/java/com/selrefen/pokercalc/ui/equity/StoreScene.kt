/*
 * Turns a comma-separated token list into a StoreScene. Parsing starts from the default scene
 * (equity tab, no panels open) and applies each token in order with copy, so the tokens only
 * change the fields they name.
 */
package com.selrefen.pokercalc.ui.equity

/**
 * Which store tab and panels are open, parsed from a comma-separated token list.
 */
data class StoreScene(
    val tab: StoreTab = StoreTab.EQUITY,
    val rangeEditor: Int? = null,
    val boardAnalysis: Int? = null,
    val nextCard: Boolean = false,
    val distribution: Boolean = false,
    val spots: Boolean = false,
) {
    companion object {
        const val KEY = "storeScene"

        /** Null when the text has no tokens or contains an unknown token. */
        fun parse(text: String?): StoreScene? {

            // Each token is trimmed and blank tokens are dropped. So "equity, ,next" gives two
            // tokens, and " , " gives none, which returns null.
            val tokens = text?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            if (tokens.isNullOrEmpty()) return null
            var scene = StoreScene()
            for (token in tokens) {
                val name = token.substringBefore(':')
                // A token without a colon gets the empty default, so player is null. A bare
                // "range" or "board" then falls through to else and returns null.
                val player = token.substringAfter(':', "").toIntOrNull()
                // Later tokens override earlier ones. For example, "equity,settings" ends on the
                // SETTINGS tab.
                scene = when {
                    name == "equity"       -> scene.copy(tab = StoreTab.EQUITY)
                    name == "potodds"      -> scene.copy(tab = StoreTab.POT_ODDS)
                    name == "settings"     -> scene.copy(tab = StoreTab.SETTINGS)
                    name == "range" && player != null       -> scene.copy(rangeEditor = player)
                    name == "board" && player != null       -> scene.copy(boardAnalysis = player)
                    name == "next"         -> scene.copy(nextCard = true)
                    name == "distribution" -> scene.copy(distribution = true)
                    name == "spots"        -> scene.copy(spots = true)
                    else -> return null
                }
            }
            return scene
        }
    }
}
