/*
 * Holds fixed composable content blocks for the spots screen: the back and close icons, the
 * contents of the save-spot button, the headings and empty-list hints for the saved and recent
 * sections, and one empty column block. Each block is created once and kept in a field of this
 * object, so callers can hand over the same lambda instance on every recomposition. The blocks
 * capture no outside values. They read only theme colors, sizes and string resources at the moment
 * they are composed.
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

// Shared, non-capturing composable content used by the spots screen.
internal object `ComposableSingletons$SpotsScreenKt` {
    // Back navigation icon.
    internal val `lambda$-1080474407`: @Composable () -> Unit = {
        LineIconView(LineIcon.BACK, MaterialTheme.colorScheme.onSurface, Modifier.size(18.dp))
    }

    // Content of the "save current spot" button.
    internal val `lambda$-655152154`: @Composable RowScope.() -> Unit = {
        LineIconView(LineIcon.BOOKMARK, PokerTheme.colors.onPrimary, Modifier.size(16.dp))
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        Text(text = stringResource(Res.string.save_current_spot))
    }

    /**
     * Heading item for the saved-spots section of a lazy list, with its title text taken from
     * string resources.
     */
    internal val `lambda$1280420330`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(Res.string.spots_saved))
    }

    /**
     * Empty-state item for saved spots, which hands both the regular and the pointer-variant
     * strings to pointerAwareString and shows its result through Hint.
     */
    internal val `lambda$468266044`: @Composable LazyItemScope.() -> Unit = {
        Hint(
            pointerAwareString(
                Res.string.spots_saved_empty,
                Res.string.spots_saved_empty_pointer,
            ),
        )
    }

    /**
     * Heading item for the recent-spots section, built the same way as the saved heading.
     */
    internal val `lambda$-1645164831`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(Res.string.spots_recent))
    }

    /**
     * Empty-state item for recent spots, which passes one string straight to Hint with no pointer
     * variant.
     */
    internal val `lambda$-1766778755`: @Composable LazyItemScope.() -> Unit = {
        Hint(stringResource(Res.string.spots_recent_empty))
    }

    /**
     * ColumnScope block that emits nothing, for a slot that must receive content but should show
     * none.
     */
    internal val `lambda$124061447`: @Composable ColumnScope.() -> Unit = {}

    // Close icon.
    internal val `lambda$-1976860091`: @Composable () -> Unit = {
        LineIconView(LineIcon.CLOSE, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(14.dp))
    }
}
