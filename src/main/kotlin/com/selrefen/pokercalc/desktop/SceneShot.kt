package com.selrefen.pokercalc.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Renders [content] in an offscreen Compose scene on the Swing dispatcher
 * and writes it as a PNG to [file].
 *
 * The offscreen scene has no host supplying lifecycle or view model store
 * owners, so a resumed owner for both is provided via composition locals.
 */
suspend fun renderToPng(
    file: File,
    widthDp: Int,
    heightDp: Int,
    scale: Float = 2f,
    settleMillis: Long = 4_000L,
    content: @Composable () -> Unit,
) = withContext(Dispatchers.Swing) {
    // One object serves as both owners. createUnsafe skips the registry's main-thread check, and
    // the state is set to RESUMED at once so lifecycle-aware content runs as if shown.
    val owner = object : ViewModelStoreOwner, LifecycleOwner {
        override val viewModelStore = ViewModelStore()
        val registry = LifecycleRegistry
            .createUnsafe(this)
            .apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle
            get() = registry
    }
    // Pixel size is dp times scale. For example, 400x300 dp at scale 2 gives an 800x600 image at
    // density 2.
    val scene = ImageComposeScene(
        width = (widthDp * scale).toInt(),
        height = (heightDp * scale).toInt(),
        density = Density(scale),
        coroutineContext = coroutineContext,
    ) {
        CompositionLocalProvider(
            LocalViewModelStoreOwner provides owner,
            LocalLifecycleOwner provides owner,
        ) {
            content()
        }
    }
    try {
        // Keep rendering with an advancing clock for settleMillis so that
        // async work can settle before the final frame is captured.
        val hostStart = System.nanoTime()
        var sceneNanos = 0L
        // The frame time follows the real clock, so a frame is drawn about every 50 ms. With
        // settleMillis of zero or less, only the final frame at time 0 is drawn.
        while (sceneNanos < settleMillis * 1_000_000L) {
            scene.render(sceneNanos)
            delay(50L)
            sceneNanos = System.nanoTime() - hostStart
        }
        val bytes = scene.render(sceneNanos)
            .encodeToData(EncodedImageFormat.PNG)
            ?.bytes
            ?: error("PNG encoding failed")

        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(bytes)
    } finally {
        // This runs even when rendering, encoding or writing throws. Clearing the store clears any
        // view models the content created.
        scene.close()
        owner.viewModelStore.clear()
    }
}
