/*
 * Holds reusable composable lambdas for a hit-stats screen: two lazy-list headers, a back icon,
 * and two empty section bodies. Each header draws a LedgerSection with a localized title and 12dp
 * top padding, and passes in one of the empty bodies. Because every lambda is a val on a single
 * object, the same instance is reused on every composition.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.draws_title
import com.selrefen.pokercalc.resources.made_hands_title
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsHitStatsScreenKt {
    internal val madeHandsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        // emptyMadeHandsContent is read only when this runs during composition, after the object is
        // initialized, so its later declaration is not a problem.
        LedgerSection(
            stringResource(Res.string.made_hands_title),
            modifier = Modifier.padding(top = 12.dp),
            content = emptyMadeHandsContent
        )
    }

    /**
     * Same layout as madeHandsHeader; only the title resource and the body lambda differ.
     */
    internal val drawsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        LedgerSection(
            stringResource(Res.string.draws_title),
            modifier = Modifier.padding(top = 12.dp),
            content = emptyDrawsContent
        )
    }

    /**
     * Adds no children, so the section receives no content below its title.
     */
    internal val emptyMadeHandsContent: @Composable ColumnScope.() -> Unit = @Composable {
    }

    /**
     * The tint comes from the current MaterialTheme's onSurface colour, so it follows the active
     * colour scheme.
     */
    internal val backIcon: @Composable () -> Unit = @Composable {
        LineIconView(icon = LineIcon.BACK, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(18.dp))
    }

    /**
     * Empty body for the draws section, matching emptyMadeHandsContent.
     */
    internal val emptyDrawsContent: @Composable ColumnScope.() -> Unit = @Composable {
    }
}
