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
   * The colour is read from MaterialTheme each time this runs, so the icon follows theme switches
   * even though the lambda itself is created only once.
   */
  internal val `lambda$174620337` = @Composable {
      LineIconView(LineIcon.BACK,
          tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(18.dp)) }

  /**
   * Each value is a val in an object, so it is built once and the same instance is passed on every
   * recomposition. The RowScope receiver lets it fill row-content slots that expect that receiver.
   */
  internal val `lambda$1478205737`: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.cancel)) }

  internal val `lambda$939864818`: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.done)) }

  /**
   * The " ▾" marker is appended in code, so translations of the label never need to include it.
   */
  internal val `lambda$1078526943`: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.presets) + " ▾") }

  /**
   * This has no RowScope receiver, so it fits slots that take a plain composable lambda.
   */
  internal val `lambda$_1705040952` = @Composable {
      Text(stringResource(Res.string.presets_note), style = MaterialTheme.typography.labelSmall) }

  internal val `lambda$_819382671` = @Composable {
      Text(
          text = pointerAwareString(Res.string.presets_combine,
              Res.string.presets_combine_pointer),
          style = MaterialTheme.typography.labelSmall,
      ) }

  internal val `lambda$_681225904` = @Composable {
      Text(stringResource(Res.string.invert_range)) }

  internal val `lambda$_543069137` = @Composable {
      Text(stringResource(Res.string.save_range)) }

  internal val `lambda$_223387138`: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.groups) + " ▾") }

  internal val `lambda$1288012263` = @Composable {
      Text(stringResource(Res.string.groups_hint), style = MaterialTheme.typography.labelSmall) }

  internal val `lambda$650571394`: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.range_paste)) }

  internal val `lambda$_651342687`: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.range_copy)) }

  internal val `lambda$_1953256768`: @Composable RowScope.() -> Unit = {
      ToolLabel(stringResource(Res.string.clear)) }

  internal val `lambda$_2044959090` = @Composable {
      Text(stringResource(Res.string.range_hint)) }

  internal val `lambda$2016463172`: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.save)) }

  internal val `lambda$1846844230`: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.cancel)) }

  internal val `lambda$_1116460086` = @Composable {
      Text(stringResource(Res.string.save_range_title)) }

  internal val `lambda$_1002835696`: @Composable RowScope.() -> Unit = {
      Text(stringResource(Res.string.done)) }

  /**
   * clearAndSetSemantics with an empty block drops the glyph from the accessibility tree. Any
   * spoken label must come from the enclosing control.
   */
  internal val `lambda$_1192610949` = @Composable {
      Text(text = "+", style = FloplineType.titleMd,
          modifier = Modifier.clearAndSetSemantics { }, color = MaterialTheme.colorScheme.onSurface)
      }

  /**
   * The glyph is the Unicode minus sign, not the ASCII hyphen, so a text search for "-" will not
   * find it.
   */
  internal val `lambda$_377006300` = @Composable {
      Text(text = "−", style = FloplineType.titleMd,
          modifier = Modifier.clearAndSetSemantics { }, color = MaterialTheme.colorScheme.onSurface)
      }
}
