package com.selrefen.pokercalc.ui.pro

import androidx.compose.runtime.Stable
import com.selrefen.pokercalc.billing.ProFeature

/**
 * Feature-locking a value down the composable tree without coupling anything to the view
 * model.
 */
@Stable
class ProGate(
	private val allowed: (ProFeature) -> Boolean,
	private val requestUnlock: (ProFeature, () -> Unit) -> Unit,
	/** Opens the paywall, naming the place it was asked from. */
	val offerPro: (String) -> Unit = {},
) {
	fun allows(feature: ProFeature): Boolean = allowed(feature)

	/** Whether anything is still locked. */
	val hasLocked: Boolean get() = ProFeature.entries.any { !allowed(it) }

	/** Do [action] now if the feature is open, otherwise ask to unlock it first. */
	fun run(feature: ProFeature, action: () -> Unit) =
		if (allows(feature)) action() else requestUnlock(feature, action)

	// In Unlocked, allowed is always true, so requestUnlock is never reached and hasLocked is
	// false. offerPro keeps its default, which ignores the source.
	companion object {
		/** Everything open. */
		val Unlocked: ProGate = ProGate({ true }, { _, action -> action() })
	}
}
