package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.Entitlement
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProOverride

/** All the settings/paywall UI renders from. [entitlement] is what is actually enforced;
 *  [storeEntitlement] is the store's verdict alone, kept apart so the two are never confused. */
data class ProUiState(
    val entitlement: Entitlement = Entitlement(),
    val storeEntitlement: Entitlement = Entitlement(),
    val testerOverride: ProOverride? = null,
    val price: String? = null,
    val paywallOpen: Boolean = false,
    val paywallFeature: ProFeature? = null,
    /** Where the paywall was opened from. */
    val paywallSource: String = "settings",
    val busy: ProBusy? = null,
    val message: ProMessage? = null,
    val everythingFree: Boolean = false,
    val purchaseInBrowser: Boolean = false,
    /** Whether the purchase button can work right now. */
    val canBuy: Boolean = true,
    /** Whether a trial is available, and how many days of it are left. */
    val trialAvailable: Boolean = false,
    val trialDaysLeft: Int = 0,
) {
    /**
     * Read from [entitlement], never [storeEntitlement], so the UI shows what is actually
     * enforced.
     */
    val unlocked: Boolean get() = entitlement.unlocked
    val owned: Boolean get() = entitlement.owned

    /** On a trial while [unlocked] but not [owned]. */
    val onTrial: Boolean get() = unlocked && !owned

    /**
     * Feature checks also go through the enforced [entitlement]; [storeEntitlement] plays no part
     * here.
     */
    fun allows(feature: ProFeature): Boolean = entitlement.allows(feature)
}
