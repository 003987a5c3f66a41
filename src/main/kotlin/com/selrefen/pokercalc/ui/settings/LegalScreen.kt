package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.legal_lang
import com.selrefen.pokercalc.resources.licenses
import com.selrefen.pokercalc.resources.privacy_policy
import com.selrefen.pokercalc.resources.terms_of_use
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Legal text screen. Markdown loaded from composeResources/files/legal
 * (files/legal/<doc>.<locale>.md, fallback .en.md); THIRD_PARTY.txt dumped as-is.
 * The renderer supports the markdown subset used there: headings, bullets, paragraphs.
 */

/** The bundled legal texts that settings and the Help menu open. */
enum class LegalDoc { PRIVACY, TERMS, LICENSES }

/** One rendered piece of a legal text, as [parseLegal] cuts it. */
sealed class LegalBlock {
    abstract val text: String
    data class Title(override val text: String) : LegalBlock()
    data class Heading(override val text: String) : LegalBlock()
    data class Bullet(override val text: String) : LegalBlock()
    data class Paragraph(override val text: String) : LegalBlock()
}

/** Resource path of [doc] for the given [language]; the licenses file has no locale variants. */
fun legalPath(doc: LegalDoc, language: String): String = when (doc) {
    LegalDoc.PRIVACY -> "files/legal/privacy.$language.md"
    LegalDoc.TERMS -> "files/legal/terms.$language.md"
    LegalDoc.LICENSES -> "files/licenses/THIRD_PARTY.txt"
}

@Composable
fun LegalScreen(doc: LegalDoc, onClose: () -> Unit, contentPadding: PaddingValues) {
    // System back closes the screen the same way the header button does.
    NavigationBackHandler(state = rememberNavigationEventState(NavigationEventInfo.None), onBackCompleted = onClose)
    // `legal_lang` selects the locale variant of the source markdown
    // (composeResources/files/legal/<doc>.<legal_lang>.md, fallback `.en.md`).
    val lang = stringResource(Res.string.legal_lang)
    // Keyed on doc and lang, so the file reloads when either changes. The first frame renders an
    // empty list.
    val blocks by produceState(initialValue = emptyList<LegalBlock>(), doc, lang) {
        // Pick the locale file; if it isn't bundled, fall back to the English one.
        val text = runCatching { Res.readBytes(legalPath(doc, lang)) }.getOrElse {
            // If both reads fail, text is null and the list stays empty, so only the header shows.
            // For LICENSES the language is ignored, so this retries the same path.
            runCatching { Res.readBytes(legalPath(doc, "en")) }.getOrNull()
        }
        // Parse markdown lines into typed blocks once the bytes are loaded.
        value = text?.let { parseLegal(it.decodeToString(), markdown = doc != LegalDoc.LICENSES) }.orEmpty()
    }

    val title = stringResource(
        when (doc) {
            LegalDoc.PRIVACY -> Res.string.privacy_policy
            LegalDoc.TERMS -> Res.string.terms_of_use
            LegalDoc.LICENSES -> Res.string.licenses
        }
    )
    Column(Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())) {

        // Header — close button, document title.
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconAction(stringResource(Res.string.back), onClose, Modifier.testTag("legal-close")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(title, style = FloplineType.titleLg)
        }

        LazyColumn(Modifier.testTag("legal-text"), contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 24.dp)) {
            items(blocks) { block ->
                when (block) {
                    // The doc title already sits in the header — don't repeat it inline.
                    is LegalBlock.Title -> Spacer(Modifier.height(0.dp))
                    is LegalBlock.Heading -> LedgerSection(block.text, Modifier.padding(top = 16.dp)) {}
                    is LegalBlock.Bullet -> Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                        Text("•", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(8.dp))
                        Text(block.text, style = MaterialTheme.typography.bodyMedium)
                    }
                    is LegalBlock.Paragraph -> Text(
                        block.text,
                        // THIRD_PARTY.txt is pre-formatted notices — monospace keeps its LICENSE text
                        // aligned; policy/terms prose stays proportional.
                        style = if (doc == LegalDoc.LICENSES) {
                            MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 15.sp)
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Minimal renderer for the markdown style used in the legal sources. Supports: `# ` title,
 * `## ` heading (ledger section), `- ` bullet, and plain paragraphs where lines are joined
 * and blank lines are breaks. `markdown=false` puts raw text as-is (for THIRD_PARTY.txt).
 */
fun parseLegal(text: String, markdown: Boolean): List<LegalBlock> {
    // Non-markdown text becomes one paragraph holding the whole file untouched, blank lines and
    // indentation included, so the notices keep their layout.
    if (!markdown) return listOf(LegalBlock.Paragraph(text))
    val out = mutableListOf<LegalBlock>()
    val paragraph = StringBuilder()
    fun flush() {
        // Blank runs are never emitted. For example, "a\nb\n\nc" gives Paragraph("a b") and
        // Paragraph("c").
        if (paragraph.isNotBlank()) out.add(LegalBlock.Paragraph(paragraph.toString().trim()))
        paragraph.clear()
    }
    for (rawLine in text.lines()) {
        // Only the right side is trimmed here, so an indented "  - x" fails the prefix checks and
        // is treated as paragraph text.
        val line = rawLine.trimEnd()
        when {
            line.isBlank() -> flush()
            // A line needs the space after the marker: "#x" is paragraph text. "## " never matches
            // "# ", so these checks can come in any order.
            line.startsWith("# ") -> { flush(); out.add(LegalBlock.Title(line.removePrefix("# "))) }
            line.startsWith("## ") -> { flush(); out.add(LegalBlock.Heading(line.removePrefix("## "))) }
            // A bullet is one line only. A following non-blank line starts a new paragraph, not a
            // continuation of the bullet.
            line.startsWith("- ") -> { flush(); out.add(LegalBlock.Bullet(line.removePrefix("- "))) }
            else -> paragraph.append(if (paragraph.isEmpty()) "" else " ").append(line.trim())
        }
    }
    // Emits the last paragraph when the text does not end with a blank line.
    flush()
    return out
}
