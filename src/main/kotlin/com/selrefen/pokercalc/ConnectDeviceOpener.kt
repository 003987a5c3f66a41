package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.pro.LinkViewModel

// Opens the link flow at its default step.
private class ConnectDeviceOpener(private val linkVm: LinkViewModel) : () -> Unit {
    /**
     * Invoking this object calls open on the link view model with no arguments.
     */
    override fun invoke() = linkVm.open()
}
