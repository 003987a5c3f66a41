/*
 * Starts the stand-ins for the outside hosts on this machine (127.0.0.1) and prints the settings
 * that point the app at them. Run with
 *   mvn -q compile exec:java -Dexec.mainClass=com.selrefen.pokercalc.stubs.StandInsKt
 * and give ports as -Dexec.args="8781 8782 8783" (worker, billing, update feed; 0 picks a free
 * port). The cloud store needs no server: FolderCloudStore is a shared folder.
 */
package com.selrefen.pokercalc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

fun main(args: Array<String>) {
    val ports = args.mapNotNull { it.toIntOrNull() }
    val worker = LicenceWorkerStandIn.start(ports.getOrElse(0) { 8781 })
    val billing = BillingServiceStandIn.start(ports.getOrElse(1) { 8782 })
    val feed = UpdateFeedStandIn.start(ports.getOrElse(2) { 8783 })
    println("Stand-ins running on 127.0.0.1; start the app with:")
    println("  -Dflopline.worker.url=${worker.url}")
    // The key only has to be set; the purchase link must be https and is opened in the browser.
    println("  -Dflopline.revenuecat.url=${billing.url} -Dflopline.revenuecat.key=standin -Dflopline.purchase.link=https://checkout.example/pro")
    // A version without numbers ("dev") is offered no update.
    println("  -Dflopline.updates=${feed.url}${UpdateFeedStandIn.PATH} -Dflopline.version=1.0.0")
    println("  -Dflopline.cloud.dir=<a folder shared by two copies of the app>")
    println("Ctrl+C stops them.")
    // The servers' threads keep the program running.
}

/** A server on the loopback address only; port 0 picks a free one. */
internal fun loopbackServer(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

/** The base address of a started server, such as `http://127.0.0.1:8781`. */
val HttpServer.url: String get() = "http://${address.address.hostAddress}:${address.port}"

/** Reads the request to its end, then answers [status] with [body]. */
internal fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    requestBody.use { it.readAllBytes() }
    val bytes = body.toByteArray()
    responseHeaders.add("content-type", "$type; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
