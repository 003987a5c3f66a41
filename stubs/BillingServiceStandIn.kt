/*
 * Stand-in for the billing service (RevenueCat's REST API) behind `billing/BrowserCheckoutStore`
 * (`-Dflopline.revenuecat.url`). `GET /v1/subscribers/{app user id}` with a bearer key answers
 * the user's subscriber record, and every user here is unpaid: no entitlement, no purchase.
 */
package com.selrefen.pokercalc.stubs

import com.sun.net.httpserver.HttpServer
import java.time.Instant

object BillingServiceStandIn {

    fun start(port: Int = 0): HttpServer = loopbackServer(port).apply {
        createContext("/v1/subscribers/") { exchange ->
            val user = exchange.requestURI.path.removePrefix("/v1/subscribers/")
            val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
            when {
                exchange.requestMethod != "GET" -> exchange.reply(405, """{"message":"Method not allowed"}""")
                key.isBlank() -> exchange.reply(401, """{"message":"Missing API key"}""")
                user.isEmpty() || '/' in user -> exchange.reply(404, """{"message":"Not found"}""")
                else -> exchange.reply(
                    200,
                    """{"request_date":"${Instant.now()}","subscriber":{"original_app_user_id":"$user",""" +
                        """"entitlements":{},"non_subscriptions":{},"subscriptions":{}}}""",
                )
            }
        }
        start()
    }
}
