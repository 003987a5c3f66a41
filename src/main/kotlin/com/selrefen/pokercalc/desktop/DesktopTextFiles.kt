package com.selrefen.pokercalc.desktop

import com.selrefen.pokercalc.ui.components.TextFiles
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Text import/export through native file dialogs (AWT `FileDialog`). Failures
 * while reading or writing are swallowed; this only moves the text.
 */
class DesktopTextFiles(
    private val saveTitle: String,
    private val openTitle: String,
) : TextFiles {

    override fun save(name: String, text: String) {
        val dialog = FileDialog(null as Frame?, saveTitle, FileDialog.SAVE).apply {
            file = name
        }
        // A modal FileDialog blocks here until the user confirms or cancels.
        dialog.isVisible = true
        // `FileDialog.file` is null when the user cancels; the name is
        // returned separately from the directory.
        val chosen = dialog.file ?: return
        // A failed write is discarded and the caller is not told.
        runCatching { File(dialog.directory, chosen).writeText(text) }
    }

    override fun open(): String? {
        val dialog = FileDialog(null as Frame?, openTitle, FileDialog.LOAD)
        dialog.isVisible = true
        val chosen = dialog.file ?: return null
        // A read failure returns null, exactly like a cancel, so callers cannot tell them apart.
        return runCatching { File(dialog.directory, chosen).readText() }.getOrNull()
    }
}
