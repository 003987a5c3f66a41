/*
 * Stand-in for the update feed that `desktop/DesktopUpdates.check` reads (`-Dflopline.updates`):
 * `GET /feed.json` offers [UpdateFeedStandIn.start]'s version, newer than a 1.x app, in the form
 * `{"version":"2.0.0","url":"…"}`; the url is a small download page served here too.
 */
package com.selrefen.pokercalc.stubs

import com.sun.net.httpserver.HttpServer

object UpdateFeedStandIn {
    const val PATH = "/feed.json"

    fun start(port: Int = 0, version: String = "2.0.0"): HttpServer = loopbackServer(port).apply {
        createContext(PATH) { exchange ->
            exchange.reply(200, """{"version":"$version","url":"$url/download"}""")
        }
        createContext("/download") { exchange ->
            exchange.reply(200, "<html><body><h1>PokerCalc $version</h1><p>Update feed stand-in.</p></body></html>", "text/html")
        }
        start()
    }
}
