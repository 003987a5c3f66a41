package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.components.encodePng

// Renders the layer to PNG and shares it; marks the attempt as failed if rendering or encoding throws.
suspend fun sharePng(
    layer: GraphicsLayer,
    failed: MutableState<Boolean>,
    share: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    // runCatching turns any throw from rendering or encoding into null, so both failures take the
    // same path.
    val png = runCatching { encodePng(layer.toImageBitmap()) }.getOrNull()
    if (png == null) {
        failed.value = true
        return
    }
    Telemetry.event("share", "method" to "image")
    share(png)
    onDismiss()
}
