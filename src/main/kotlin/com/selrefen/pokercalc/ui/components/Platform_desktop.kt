package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

import com.selrefen.pokercalc.desktop.DesktopPlatform
import com.selrefen.pokercalc.desktop.LanguagePickerDialog
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.copied
import com.selrefen.pokercalc.resources.share_image_title
import com.selrefen.pokercalc.ui.settings.EmailDraft
import com.selrefen.pokercalc.ui.settings.mailtoUri

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI

import javax.imageio.ImageIO

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Кладёт текст в системный буфер обмена. */
private fun copyText(text: String) {
  // Clipboard failures are ignored, so sharing text never throws to the caller.
  runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
  }
}

@Composable
fun rememberShareText(): (String) -> Unit {
  val copied = stringResource(Res.string.copied)
  // Keyed on the resolved string so the toast text follows a language change.
  return remember(copied) {
    { text: String ->
      copyText(text)
      Toasts.show(copied)
    }
  }
}

/** «Поделиться» картинкой: кладёт PNG в системный буфер и предлагает сохранить файл. */
@Composable
fun rememberShareImage(): (ByteArray) -> Unit {
  val title = stringResource(Res.string.share_image_title)
  return remember(title) {
    { png: ByteArray ->
      runCatching {
        val image = ImageIO.read(ByteArrayInputStream(png))
        // If ImageIO cannot decode the bytes, `!!` throws inside runCatching: the clipboard copy
        // is skipped, but the save dialog still opens.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image!!), null)
      }
      // Дополнительно предлагаем сохранить файл (нативный диалог).
      // The modal dialog runs from its own AWT event: opened inside a Compose coroutine, its
      // nested event loop re-enters Compose's dispatcher and breaks the coroutine machinery.
      EventQueue.invokeLater {
      val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
      dialog.file = "flopline-spot.png"
      // A modal FileDialog blocks here until the user closes it.
      dialog.isVisible = true
      // Null when the dialog was cancelled; then nothing is written.
      val name = dialog.file
      if (name != null) {
        // The extension check ignores case: "spot" becomes "spot.png", while "spot.PNG" is kept as
        // is.
        val target = File(dialog.directory, if (name.endsWith(".png", true)) name else "$name.png")
        runCatching { target.writeBytes(png) }
      }
      }
    }
  }
}

/**
 * Returns null if Skia fails or yields no data.
 */
fun encodePng(bitmap: ImageBitmap): ByteArray? = runCatching {
  Image.makeFromBitmap(bitmap.asSkiaBitmap())
    .encodeToData(EncodedImageFormat.PNG)
    ?.bytes
}.getOrNull()

@Composable
fun SystemBarsTheme(dark: Boolean, followSystem: Boolean) { /* у десктопа нет системных панелей */ }

/**
 * Открытие письма: пробуем системный mailto-клиент через java.awt.Desktop; при неудаче или
 * недоступности — копируем адрес `to` в буфер, чтобы пользователь вставил его в любой почтовый клиент.
 */
@Composable
fun rememberSendEmail(): (EmailDraft, onCopied: () -> Unit) -> Unit = remember {
  { draft: EmailDraft, onCopied: () -> Unit ->
    val opened = runCatching {
      val desktop = Desktop.getDesktop()
      // Any exception here, including this check failing, counts as not opened and falls back to
      // copying the address.
      check(Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.MAIL))
      desktop.mail(URI(mailtoUri(draft)))
    }.isSuccess
    if (!opened) {
      copyText(draft.to)
      onCopied()
    }
  }
}

fun platformDescription(): String {
  val raw = System.getProperty("os.name")!!
  val os = if (raw.startsWith("Mac")) "macOS" else raw // «Mac OS X» → «macOS»
  return "$os ${System.getProperty("os.version")} (${System.getProperty("os.arch")})"
}

@Composable
fun rememberIsDebugBuild(): Boolean = DesktopPlatform.debug

@Composable
fun rememberAppVersion(): String = DesktopPlatform.version

/** Десктоп: открывает собственное окно выбора языка. */
@Composable
fun rememberOpenLanguageSettings(): () -> Unit {
  var open by remember { mutableStateOf(false) }
  if (open) LanguagePickerDialog(onDismiss = { open = false })
  // Same lambda across recompositions; it only flips the flag that composes the dialog.
  return remember { { open = true } }
}
