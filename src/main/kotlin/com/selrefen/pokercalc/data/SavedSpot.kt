package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.ui.equity.EquityUiState

/** Сохранённый спот: имя/подпись + полный снимок состояния (см. [Persistence]). */
data class SavedSpot(val name: String, val snapshot: String) {
    /** Состояние спота — для восстановления в калькулятор. null, если снимок не разбирается. */
    val state: EquityUiState?
        get() = Persistence.decodeEquity(snapshot)
}
