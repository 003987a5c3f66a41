package com.selrefen.pokercalc.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrefen.pokercalc.desktop.DesktopPlatform

/**
 * На настольной платформе берём хранилище у DesktopPlatform и запоминаем
 * его в композиции.
 */
@Composable
actual fun rememberKeyValueStore(): KeyValueStore = remember { DesktopPlatform.store }
