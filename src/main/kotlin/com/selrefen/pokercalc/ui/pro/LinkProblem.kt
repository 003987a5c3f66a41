package com.selrefen.pokercalc.ui.pro

/** What went wrong, so the page can explain it plainly rather than a bare "failed". */
enum class LinkProblem { OFFLINE, FAILED, UNKNOWN_CODE, DEVICE_LIMIT }
