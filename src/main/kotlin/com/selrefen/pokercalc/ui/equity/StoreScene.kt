/*
 * Parses a comma-separated token string into a StoreScene by folding each token over a default
 * scene with copy. A token is a name, optionally followed by a colon and an argument; later tokens
 * override earlier ones for the same field. Any unknown name or bad argument rejects the whole
 * string with null.
 */
package com.selrefen.pokercalc.ui.equity

// Scene description parsed from a comma-separated token list.
data class StoreScene(
    val tab: StoreTab = StoreTab.EQUITY,
    val rangeEditor: Int? = null,
    val boardAnalysis: Int? = null,
    val nextCard: Boolean = false,
    val distribution: Boolean = false,
    val spots: Boolean = false,
    val bench: BenchTab? = null,
    val focus: Int? = null,
) {
    companion object {
        const val KEY = "storeScene"

        private val BENCH = mapOf(
            "board" to BenchTab.ON_BOARD,
            "next" to BenchTab.NEXT_CARD,
            "graph" to BenchTab.GRAPH,
            "potodds" to BenchTab.POT_ODDS,
        )

        fun parse(text: String?): StoreScene? {
            // Null input or a string of only commas and spaces, such as " , ", gives null.
            val tokens = text?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: return null
            if (tokens.isEmpty()) return null
            var scene = StoreScene()
            for (token in tokens) {
                val name = token.substringBefore(':')
                // For "range:x" arg is null, so the range case fails and else returns null;
                // "next:3" still matches because next ignores its argument.
                val arg = token.substringAfter(':', "").toIntOrNull()
                scene = when {
                    name == "equity" -> scene.copy(tab = StoreTab.EQUITY)
                    name == "potodds" -> scene.copy(tab = StoreTab.POT_ODDS)
                    name == "settings" -> scene.copy(tab = StoreTab.SETTINGS)
                    name == "range" && arg != null -> scene.copy(rangeEditor = arg)
                    name == "board" && arg != null -> scene.copy(boardAnalysis = arg)
                    name == "next" -> scene.copy(nextCard = true)
                    name == "distribution" -> scene.copy(distribution = true)
                    name == "spots" -> scene.copy(spots = true)
                    name == "focus" && arg != null -> scene.copy(focus = arg)
                    name == "bench" -> {
                        // Bench reads its raw text, not arg, so "bench:graph" maps to GRAPH.
                        val tab = BENCH[token.substringAfter(':')] ?: return null
                        scene.copy(bench = tab)
                    }
                    else -> return null
                }
            }
            return scene
        }
    }
}
