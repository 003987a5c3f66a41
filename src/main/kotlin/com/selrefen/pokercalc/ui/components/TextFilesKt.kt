@file:JvmName("TextFilesKt")

package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** File I/O available to screens; null unless provided. */
val LocalTextFiles = staticCompositionLocalOf<TextFiles?> { null }
