/*
 * Renders the whole desktop app off screen into a PNG and checks its pixel size and that it is not
 * blank.
 */
package com.selrefen.pokercalc.desktop

import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SceneShotTest {
    @Test
    fun theRenderWritesAPngOfTheAppAtTheSizeAsked() = runBlocking {
        val dir = Files.createTempDirectory("pokercalc-render").toFile()
        // Installing on a temp directory keeps the render away from real settings.
        DesktopPlatform.install("1.0.0", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        val out = dir.resolve("shots/app.png")
        // As `--render=app.png --size=640x400` does; the default scale doubles the pixels.
        renderToPng(out, 640, 400, settleMillis = 500) { DesktopApp(fitLarge = true) }
        val image = ImageIO.read(out)
        assertEquals(1280 to 800, image.width to image.height)
        // Sampling every 16th pixel and finding more than two colours shows more than a plain
        // background was drawn.
        val colours = (0 until image.width step 16).flatMap { x -> (0 until image.height step 16).map { y -> image.getRGB(x, y) } }
        assertTrue(colours.toSet().size > 2, "the app was drawn")
    }
}
