package com.selrefen.pokercalc.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.desktop.DesktopPlatform

/** Desktop: the platform's shared store. */
@Composable
fun rememberKeyValueStore(): KeyValueStore =
    remember { DesktopPlatform.store }
