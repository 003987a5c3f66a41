package com.selrefen.pokercalc.ui.equity

/** Вкладка «стола». */
enum class BenchTab { ON_BOARD, NEXT_CARD, GRAPH, POT_ODDS }
