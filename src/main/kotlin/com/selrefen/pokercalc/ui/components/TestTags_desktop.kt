package com.selrefen.pokercalc.ui.components

import androidx.compose.ui.Modifier

/** No-op on desktop: the modifier is returned unchanged. */
fun Modifier.exposeTestTags(): Modifier = this
