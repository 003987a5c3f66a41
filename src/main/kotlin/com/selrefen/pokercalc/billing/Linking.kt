package com.selrefen.pokercalc.billing

/**
 * Shared handle for device linking ([LinkService]) and the name and OS this device shows to the
 * others, wired up once at startup. No service until something calls [install].
 */
object Linking {
    var service: LinkService? = null
        private set
    var name: String = ""
        private set
    var platform: String = ""
        private set

    fun install(service: LinkService?, name: String, platform: String) {
        this.service = service
        this.name = name
        this.platform = platform
    }
}
