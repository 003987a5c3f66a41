/*
 * Holds the spots screen's fixed composable pieces: back and delete icons, the save-spot button
 * label, titles and empty-state hints for the saved and recent sections, and a section body that
 * draws nothing. Each piece is a val built once with the object, so callers get the same lambda
 * instance on every use. The receiver types match the slots the pieces fill: RowScope for row
 * content, LazyItemScope for lazy list items and ColumnScope for column content.
 */
package com.selrefen.pokercalc.ui.spots

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.save_current_spot
import com.selrefen.pokercalc.resources.spots_recent
import com.selrefen.pokercalc.resources.spots_recent_empty
import com.selrefen.pokercalc.resources.spots_saved
import com.selrefen.pokercalc.resources.spots_saved_empty
import com.selrefen.pokercalc.resources.spots_saved_empty_pointer
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsSpotsScreenKt {

    /**
     * The back icon is 18dp and tinted with onSurface, so it is larger and stronger than the 14dp
     * delete icon below.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        LineIconView(
            icon = LineIcon.BACK,
            tint = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Because the lambda runs in a RowScope, the bookmark icon, the small spacer and the text are
     * laid out side by side.
     */
    val saveCurrentSpotLabel: @Composable RowScope.() -> Unit = @Composable {
        LineIconView(
            icon = LineIcon.BOOKMARK,
            tint = PokerTheme.colors.onPrimary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        Text(text = stringResource(Res.string.save_current_spot))
    }

    val savedSectionTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(stringResource(Res.string.spots_saved))
    }

    /**
     * The text comes from pointerAwareString, which is given the plain empty-state string and its
     * pointer variant; that function decides which one is shown.
     */
    val savedEmptyHint: @Composable LazyItemScope.() -> Unit = @Composable {
        Hint(
            text = pointerAwareString(
                Res.string.spots_saved_empty,
                Res.string.spots_saved_empty_pointer,
            ),
        )
    }

    val recentSectionTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(stringResource(Res.string.spots_recent))
    }

    val recentEmptyHint: @Composable LazyItemScope.() -> Unit = @Composable {
        Hint(text = stringResource(Res.string.spots_recent_empty))
    }

    // Section content that draws nothing.
    val emptySectionContent: @Composable ColumnScope.() -> Unit = @Composable {}

    /**
     * The delete icon uses the CLOSE glyph at 14dp, tinted with onSurfaceVariant, so it looks more
     * muted than the back icon.
     */
    val deleteIcon: @Composable () -> Unit = @Composable {
        LineIconView(
            icon = LineIcon.CLOSE,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(14.dp),
        )
    }
}
