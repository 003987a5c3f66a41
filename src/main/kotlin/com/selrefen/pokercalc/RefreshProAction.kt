/*
 * Exposes the pro view model's refresh as a no-argument callback.
 */
package com.selrefen.pokercalc

import com.selrefen.pokercalc.ui.pro.ProViewModel

private class RefreshProAction(private val viewModel: ProViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
