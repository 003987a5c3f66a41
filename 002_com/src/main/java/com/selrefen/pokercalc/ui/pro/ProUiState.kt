package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.Entitlement
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProOverride

/**
 * paywallSource is "settings" unless another place is named when the paywall opens.
 */
data class ProUiState(
	val entitlement: Entitlement = Entitlement(),
	/** What the store says, before the tester override is laid over it. */
	val storeEntitlement: Entitlement = Entitlement(),
	val testerOverride: ProOverride? = null,
	/** Formatted price from the store, or null while we have not learned it. */
	val price: String? = null,
	/** The paywall, when open, and what the user was doing when it asked. */
	val paywallOpen: Boolean = false,
	val paywallFeature: ProFeature? = null,
	val paywallSource: String = "settings",
	val busy: ProBusy? = null,
	val message: ProMessage? = null,
	/** Show every mark as open. */
	val everythingFree: Boolean = false,
) {
	/** Whether Pro is unlocked; per-feature access is [allows]. */
	val unlocked: Boolean get() = entitlement.unlocked
	/**
	 * Goes by entitlement, not storeEntitlement. everythingFree does not change this answer.
	 */
	fun allows(feature: ProFeature): Boolean = entitlement.allows(feature)
}
