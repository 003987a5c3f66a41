/*
 * Wraps the caller's content in an offscreen scene with a resumed owner, advances the scene clock
 * by real elapsed time until the settle period ends, then renders one last frame and writes it as
 * PNG. The scene and ViewModel store are released in finally, even if rendering or writing throws.
 */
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

/**
 * Рендерит composable вне реального окна через ImageComposeScene и кладёт
 * результат в PNG.
 *
 * Поддерживает анимированный контент: пока не истекли [settleMillis], сцена
 * рендерится каждые 50 мс с реально прошедшим временем, так что переходы
 * успевают дойти до конечного кадра к моменту захвата.
 *
 * Работает на Dispatchers.Swing.
 */
suspend fun renderToPng(
    file: File,
    widthDp: Int,
    heightDp: Int,
    scale: Float = 2f,
    settleMillis: Long = 4_000L,
    content: @Composable () -> Unit,
) = withContext(Dispatchers.Swing) {
    // Даёт контенту ViewModelStoreOwner и LifecycleOwner в состоянии RESUMED.
    val owner = object : ViewModelStoreOwner, LifecycleOwner {
        override val viewModelStore: ViewModelStore = ViewModelStore()
        // createUnsafe skips the main-thread checks that a normal registry enforces.
        val registry = LifecycleRegistry.createUnsafe(this).apply {
            currentState = Lifecycle.State.RESUMED
        }

        override val lifecycle: Lifecycle get() = registry
    }

    // Pixel size is dp times scale, e.g. 400 dp at scale 2 gives 800 px, and Density(scale) keeps
    // 1 dp equal to 2 px.
    val scene = ImageComposeScene(
        width = (widthDp * scale).toInt(),
        height = (heightDp * scale).toInt(),
        density = Density(scale),
        coroutineContext = coroutineContext,
        content = {
            CompositionLocalProvider(
                LocalViewModelStoreOwner provides owner,
                LocalLifecycleOwner provides owner,
            ) { content() }
        },
    )
    try {
        val startedAt = System.nanoTime()
        var currentNanos = 0L
        // 4 000 ms becomes 4 000 000 000 ns; with zero the loop is skipped and only the frame at
        // time 0 is rendered.
        val endNanos = settleMillis * 1_000_000

        while (currentNanos < endNanos) {
            scene.render(currentNanos)
            delay(50)
            currentNanos = System.nanoTime() - startedAt
        }

        // This frame uses the last measured time, which is at or past the settle period.
        val image = scene.render(currentNanos)
        val png = checkNotNull(image.encodeToData(EncodedImageFormat.PNG)?.bytes) { "PNG encoding failed" }
        // absoluteFile gives a relative name like "shot.png" a parent directory to create.
        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(png)
    } finally {
        scene.close()
        // Clearing the store lets ViewModels created by the content run their cleanup.
        owner.viewModelStore.clear()
    }
}
