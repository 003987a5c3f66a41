package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Элемент боковой навигации: id, тег, текст, иконка (рисуется заданным цветом) и опциональный шорткат. */
class NavItem(
  val id: Int,
  val tag: String,
  val label: String,
  val shortcut: String? = null,
  val icon: @Composable (Color) -> Unit,
)
