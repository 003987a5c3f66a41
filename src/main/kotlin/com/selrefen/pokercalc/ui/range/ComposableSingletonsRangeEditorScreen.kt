/*
 * Holds the fixed pieces of range-editor UI (button labels, menu labels, hint texts, a back icon
 * and plus/minus glyphs) as composable lambdas stored in fields of one object, so each is built
 * once and the same instance is passed on every recomposition. Fields typed RowScope.() -> Unit
 * fit Material3 button content slots; the others are plain () -> Unit. Each lambda calls
 * stringResource or the theme only when it is composed, so text and colours follow the current
 * locale and theme rather than being captured up front. The fields do not depend on each other and
 * can be used in any order.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.groups
import com.selrefen.pokercalc.resources.groups_hint
import com.selrefen.pokercalc.resources.invert_range
import com.selrefen.pokercalc.resources.presets
import com.selrefen.pokercalc.resources.presets_combine
import com.selrefen.pokercalc.resources.presets_combine_pointer
import com.selrefen.pokercalc.resources.presets_note
import com.selrefen.pokercalc.resources.range_copy
import com.selrefen.pokercalc.resources.range_hint
import com.selrefen.pokercalc.resources.range_paste
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.resources.save_range
import com.selrefen.pokercalc.resources.save_range_title
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

// Shared composable content (icons, labels, texts) used by the range editor screen.
@Suppress("UnusedReceiverParameter")
internal object ComposableSingletonsRangeEditorScreenKt {
  /**
   * The icon draws in onSurface at a fixed 18 dp and has no receiver, so it goes in slots that
   * take a plain composable lambda.
   */
  internal val backIcon = @Composable {
      LineIconView(LineIcon.BACK,
          tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(18.dp)) }

  /**
   * The RowScope receiver is never used in the body; it is there only so the lambda's type matches
   * a button's content parameter, which is why the unused-receiver warning is suppressed for the
   * whole object.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.cancel)) }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.done)) }

  /**
   * The " ▾" marker is appended in code after the localized text, so it is the same in every
   * locale and translations must not include it.
   */
  internal val presetsMenuLabel: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.presets) + " ▾") }

  internal val presetsNoteText = @Composable {
      Text(stringResource(Res.string.presets_note), style = MaterialTheme.typography.labelSmall) }

  /**
   * Two resource keys go to pointerAwareString rather than one to stringResource, so this hint's
   * text is not a single fixed resource.
   */
  internal val presetsCombineHintText = @Composable {
      Text(
          text = pointerAwareString(Res.string.presets_combine,
              Res.string.presets_combine_pointer),
          style = MaterialTheme.typography.labelSmall,
      ) }

  internal val invertRangeText = @Composable {
      Text(stringResource(Res.string.invert_range)) }

  internal val saveRangeText = @Composable {
      Text(stringResource(Res.string.save_range)) }

  internal val groupsMenuLabel: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.groups) + " ▾") }

  internal val groupsHintText = @Composable {
      Text(stringResource(Res.string.groups_hint), style = MaterialTheme.typography.labelSmall) }

  internal val pasteLabel: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.range_paste)) }

  internal val copyLabel: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.range_copy)) }

  internal val clearLabel: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.clear)) }

  internal val rangeHintText = @Composable {
      Text(stringResource(Res.string.range_hint)) }

  /**
   * The save dialog keeps its own label fields even where the text matches cancelLabel or
   * doneLabel, so dialog buttons can be changed without touching the toolbar.
   */
  internal val saveDialogSaveLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.save)) }

  internal val saveDialogCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.cancel)) }

  internal val saveDialogTitle = @Composable {
      Text(stringResource(Res.string.save_range_title)) }

  internal val saveDialogDoneLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.done)) }

  /**
   * The empty clearAndSetSemantics block removes the glyph's text from the accessibility tree, so
   * screen readers do not read "+" aloud.
   */
  internal val plusGlyph = @Composable {
      Text(text = "+", style = FloplineType.titleMd,
          modifier = Modifier.clearAndSetSemantics { }, color = MaterialTheme.colorScheme.onSurface)
      }

  /**
   * The character is the Unicode minus sign, not an ASCII hyphen; like the plus glyph, its
   * semantics are cleared so it is not announced.
   */
  internal val minusGlyph = @Composable {
      Text(text = "−", style = FloplineType.titleMd,
          modifier = Modifier.clearAndSetSemantics { }, color = MaterialTheme.colorScheme.onSurface)
      }
}
