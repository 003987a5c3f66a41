package com.selrefen.pokercalc.ui.pro

import com.selrefen.pokercalc.billing.LinkCode
import com.selrefen.pokercalc.billing.LinkedDevice

/** Everything the linking page draws. */
data class LinkUiState(
    val open: Boolean = false,
    val step: LinkStep = LinkStep.MENU,
    val code: LinkCode? = null,
    val busy: Boolean = false,
    val problem: LinkProblem? = null,
    val devices: List<LinkedDevice> = emptyList(),
    /** The devices to choose from when a connect was turned away at the cap. */
    val limitDevices: List<LinkedDevice> = emptyList(),
    /** This device's id. */
    val thisDeviceId: String = "",
)
