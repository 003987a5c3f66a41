/*
 * Stand-in for the trial and device-link worker that `billing/DesktopTrial.post` calls
 * (`-Dflopline.worker.url`). It is a licence server, so it refuses everything, in the forms the
 * clients read as a refusal: `WorkerTrialService` takes any status but 200 as "no trial", and
 * `LinkService` reads 404 as an unknown code and any other JSON error as a failure.
 */
package com.selrefen.pokercalc.stubs

import com.sun.net.httpserver.HttpServer

object LicenceWorkerStandIn {

    fun start(port: Int = 0): HttpServer = loopbackServer(port).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                exchange.requestMethod != "POST" -> exchange.reply(405, """{"error":"method"}""")
                // No code is ever issued here, so none can be claimed.
                path == "/v1/link/claim" -> exchange.reply(404, """{"error":"code"}""")
                path in REFUSED -> exchange.reply(403, """{"error":"refused"}""")
                else -> exchange.reply(404, """{"error":"not_found"}""")
            }
        }
        start()
    }

    private val REFUSED = setOf("/v1/trial", "/v1/link/start", "/v1/devices", "/v1/devices/remove")
}
