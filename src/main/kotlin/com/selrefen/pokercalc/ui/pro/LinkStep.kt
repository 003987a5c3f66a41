package com.selrefen.pokercalc.ui.pro

/** Which screen of the linking flow is showing. */

enum class LinkStep { MENU, SHOW, ENTER, CONNECTED }
