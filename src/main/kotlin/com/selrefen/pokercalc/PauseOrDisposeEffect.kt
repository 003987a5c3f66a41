/*
 * Gives a resume-pause lifecycle effect the result it must return. When the effect pauses or
 * leaves composition, the callback only reads the scope as a LifecycleOwner and changes no state.
 */
package com.selrefen.pokercalc

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing to undo on pause or dispose.
private class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner: LifecycleOwner = scope
    }
}
