/*
 * Shows the message held in Toasts.current as a fading text banner and clears it two seconds
 * later. Callers set messages through Toasts.show, and the timed clear writes back to the same
 * flow.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

import kotlinx.coroutines.delay

/**
 * Single-toast host. It animates in/out based on [Toasts.current] and
 * clears the shown message after 2 seconds, unless a newer one replaced it.
 */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    // Message is a plain class, so two calls with equal text still give distinct values and each
    // restarts the timer.
    val current by Toasts.current.collectAsState()
    // Keyed on the message, so a newer message cancels the pending delay and starts a fresh
    // two-second wait.
    LaunchedEffect(current) {
        val active = current ?: return@LaunchedEffect
        delay(2_000)
        // Clears only if this exact instance is still current, so a message set during the delay
        // is not wiped early.
        Toasts.current.compareAndSet(active, null)
    }
    androidx.compose.animation.AnimatedVisibility(
        visible = current != null,
        modifier = modifier,
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut(),
    ) {
        val colors = PokerTheme.colors
        Text(
            text = current?.text.orEmpty(),
            style = FloplineType.labelLg,
            color = colors.onPrimary,
            modifier = Modifier
                .widthIn(max = 480.dp)
                .background(colors.primary)
                .padding(horizontal = FloplineTokens.Space.lg, vertical = FloplineTokens.Space.sm)
                .semantics {
                    // Screen readers announce the text without interrupting speech already in
                    // progress.
                    liveRegion = LiveRegionMode.Polite
                }
                .testTag("toast"),
        )
    }
}
