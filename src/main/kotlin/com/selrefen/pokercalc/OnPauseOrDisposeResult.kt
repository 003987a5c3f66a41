/*
 * Gives a resume/pause lifecycle effect its required pause-or-dispose result, so an effect with no
 * cleanup can still return one.
 */
package com.selrefen.pokercalc

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(
    private val lifecycleOwner: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
