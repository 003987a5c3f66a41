package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.components.encodePng

/**
 * Encodes the recorded graphics [layer] to a PNG and hands the bytes to [share]; a capture/encode
 * failure sets [failed] instead.
 */
internal suspend fun shareImage(
  share: (ByteArray) -> Unit,
  dismiss: () -> Unit,
  layer: GraphicsLayer,
  failed: MutableState<Boolean>,
) {
  // Any capture or encode failure sets failed and returns before logging, sharing or dismissing.
  val png =
    runCatching { encodePng(layer.toImageBitmap()) }.getOrNull() ?: return run { failed.value = true }
  // Logged only after a successful encode.
  Telemetry.event("share", "method" to "image")
  share(png)
  dismiss()
}
