package com.selrefen.pokercalc.ui.board

import com.selrefen.pokercalc.engine.CustomCategory

/** State and actions for the custom categories list. */
class CustomCategoriesUi(
    val list: List<CustomCategory>,
    val onSave: (Int?, CustomCategory) -> Unit,
    val onDelete: (Int) -> Unit,
)
