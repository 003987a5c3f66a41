/*
 * Builds the two navigation surfaces, a bottom tab bar for narrow windows and a side navigation
 * column for wide ones, both driven by the same list of NavItem entries. The caller passes
 * `selected` as an item id, not a list index, and gets the tapped item's id back through
 * `onSelect`, so the selected state lives with the caller. Both surfaces mark the active item the
 * same way: ink text, a 4 dp ink rule drawn behind the cell, and the `selected` semantics flag.
 * LocalWindowWidth is a static composition local that falls back to 840 dp when no ancestor
 * provides a width.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp

/**
 * Window width; defaults to 840 dp.
 */
val LocalWindowWidth: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 840.dp }

/**
 * Bottom tab bar — narrow widths. Top border; the selected tab is marked by a rule along its top edge.
 */
@Composable
fun BottomTabs(
    items: List<NavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val c = PokerTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().background(c.paper),
    ) {
        // A 1 dp ink strip serves as the bar's top border; it sits outside the padded Row, so it
        // spans the full width above the insets.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.ink))
        // `height(IntrinsicSize.Min)` gives the Row a definite height, so each cell's
        // `fillMaxHeight` stretches to the tallest cell, and the whole bar is at least
        // `tabBarHeight` tall.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .height(IntrinsicSize.Min)
                .heightIn(min = FloplineTokens.Space.tabBarHeight),
        ) {
            // A match is found by comparing `selected` with `item.id`. If two items share an id,
            // both show as active, and if no id matches, none do.
            items.forEach { item ->
                val active = selected == item.id
                // `weight(1f)` splits the width equally, so four items each get a quarter. The
                // rule, click area and test tag come before `padding` in the chain, so they cover
                // the whole cell, padding included.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .drawBehind {
                            // Draws a 4 dp rule across the top of the active cell only; inactive
                            // cells draw nothing behind their label.
                            if (active) drawRect(c.ink, size = Size(size.width, 4.dp.toPx()))
                        }
                        .focusRing()
                        .clickable(role = Role.Tab) { onSelect(item.id) }
                        .semantics { this.selected = active }
                        .testTag(item.tag)
                        .padding(vertical = FloplineTokens.Space.sm),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With a step-based auto size, the label starts at the labelMd size and steps
                    // down toward 8 dp until it fits the padded cell width. Any text still too
                    // wide at 8 dp is clipped.
                    Text(
                        item.label,
                        style = FloplineType.labelMd,
                        color = if (active) c.ink else MaterialTheme.colorScheme.onSurfaceVariant,
                        // Stay on one line; the text shrinks to fit instead.
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        autoSize = TextAutoSize.StepBased(fixedSp(8.dp), FloplineType.labelMd.fontSize),
                        modifier = Modifier.padding(horizontal = FloplineTokens.Space.xs),
                    )
                }
            }
        }
    }
}

/**
 * Sidebar — wide widths. Full sidebar when [wide], otherwise an icon rail.
 */
@Composable
fun SideNav(
    items: List<NavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    wide: Boolean,
    brand: String,
    footer: @Composable () -> Unit = {},
) {
    val c = PokerTheme.colors
    val sp = FloplineTokens.Space
    Row(
        modifier = Modifier.fillMaxHeight().background(c.paper),
    ) {
        // The width is either `sidebarWidth` or `railWidth`. Insets apply only to the top, bottom
        // and start sides, since the end side meets the separator and then the content.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start),
                )
                .width(if (wide) sp.sidebarWidth else sp.railWidth)
                .padding(vertical = sp.lg),
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            // Brand
            Row(
                modifier = Modifier.padding(horizontal = if (wide) sp.lg else 0.dp, vertical = sp.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 24 dp square holds a 14 dp spade in the accent colour; its fill comes from
                // inverseInk, so it stays a contrasting block in both light and dark themes.
                Box(Modifier.size(24.dp).background(inverseInk(c)), contentAlignment = Alignment.Center) {
                    SuitIcon(Card.SPADES, c.accent, Modifier.size(14.dp))
                }
                // The brand text appears only in the full sidebar; the rail shows just the square
                // mark, centred.
                if (wide) {
                    Spacer(Modifier.width(sp.sm))
                    Text(brand, style = FloplineType.titleMd)
                }
            }
            Spacer(Modifier.height(sp.lg))

            items.forEach { item ->
                val active = selected == item.id
                val fg = if (active) c.ink else MaterialTheme.colorScheme.onSurfaceVariant
                // This modifier is shared by both layouts and draws a 4 dp bar along the left edge
                // of the active row, at full row height. It is chained before `padding`, so the
                // bar sits flush with the row's edge.
                val sel = Modifier
                    .drawBehind {
                        if (active) {
                            drawRect(c.ink, topLeft = Offset.Zero, size = Size(4.dp.toPx(), size.height))
                        }
                    }
                // The full sidebar lays out each item as icon, label and optional shortcut in a
                // row at least `touchTarget` tall. The rail stacks icon over label in a cell at
                // least 64 dp tall.
                if (wide) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = sp.touchTarget)
                            .then(sel)
                            .focusRing()
                            .clickable(role = Role.Tab) { onSelect(item.id) }
                            .semantics { this.selected = active }
                            .testTag(item.tag)
                            .padding(horizontal = sp.lg),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `item.icon` receives the same foreground colour as the label, so the
                        // icon follows the active state too.
                        item.icon(fg)
                        Spacer(Modifier.width(sp.md))
                        // Here `weight(1f)` lets the label take the space the icon and shortcut
                        // leave, and it ends in an ellipsis if it is too long. Active labels
                        // switch to the titleSm style.
                        Text(
                            item.label,
                            style = if (active) FloplineType.titleSm else FloplineType.bodyMd,
                            color = fg,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The shortcut hint is drawn only when the item has one, and it is always
                        // in the muted colour, whatever the selection.
                        item.shortcut?.let { k ->
                            Text(k, style = FloplineType.monoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                } else {
                    // narrow rail
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .then(sel)
                            .focusRing()
                            .clickable(role = Role.Tab) { onSelect(item.id) }
                            .semantics { this.selected = active }
                            .testTag(item.tag)
                            .padding(vertical = sp.sm),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        item.icon(fg)
                        Spacer(Modifier.height(sp.xs))
                        // `softWrap = false` together with auto size keeps rail labels on one
                        // line. They shrink down to 8 dp and are then clipped, the same as in the
                        // bottom tabs.
                        Text(
                            item.label,
                            style = FloplineType.labelMd,
                            color = fg,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip,
                            autoSize = TextAutoSize.StepBased(fixedSp(8.dp), FloplineType.labelMd.fontSize),
                            modifier = Modifier.padding(horizontal = sp.xs),
                        )
                    }
                }
            }

            // This weighted spacer takes all leftover height, which pushes the footer to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))

            // The footer slot is only composed in wide mode. In the rail, the `footer` lambda is
            // never called.
            if (wide) {
                Box(Modifier.padding(horizontal = sp.lg)) {
                    footer()
                }
            }
        }

        // Vertical 1dp separator.
        Box(Modifier.fillMaxHeight().width(1.dp).background(c.ink))
    }
}

/**
 * In the dark theme this returns the panel colour; otherwise it returns the ink colour.
 */
private fun inverseInk(c: PokerColors): Color = if (c.dark) c.panel else c.ink
