package com.selrefen.pokercalc.ui.pro

import androidx.compose.runtime.Stable
import com.selrefen.pokercalc.billing.ProFeature

/**
 * Decides whether a Pro feature may run.
 *
 *  - while the feature is allowed, `run` reports the use and runs the action.
 *  - otherwise `run` hands the feature and the action to [requestUnlock], so whoever owns the
 *    page can put up the paywall.
 */
@Stable
class ProGate(
    private val allowed: (ProFeature) -> Boolean,
    private val requestUnlock: (ProFeature, () -> Unit) -> Unit,
    /** Puts up the paywall without any particular action behind it. */
    val offerPro: (String) -> Unit = {},
    /** Told about a feature the user is actually running. */
    private val onUse: (ProFeature) -> Unit = {},
) {
    /** Whether any of the features is still locked. */
    val hasLocked: Boolean get() = ProFeature.entries.any { !allows(it) }

    fun allows(feature: ProFeature): Boolean = allowed(feature)

    fun run(feature: ProFeature, action: () -> Unit) {
        // Use is reported before the action, and only when allowed; a locked feature reports
        // nothing, and requestUnlock decides whether the action ever runs.
        if (allows(feature)) { onUse(feature); action() } else requestUnlock(feature, action)
    }

    // Everything is allowed here, so hasLocked is false and use reports go nowhere.
    companion object {
        /** For contexts with nothing to lock. */
        val Unlocked = ProGate(allowed = { true }, requestUnlock = { _, action -> action() })
    }
}
