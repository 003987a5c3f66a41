/*
 * Holds the licence endpoint address as a compile-time constant.
 */
package com.selrefen.pokercalc.billing

object LicenceWorker {
    const val URL = "https://flopline-licence.example"
}
