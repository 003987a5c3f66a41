package com.selrefen.pokercalc.billing

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

actual class BrowserCheckoutStore : CheckoutStore {

    actual override fun load(): KeyCheckout? {
        val f = file()
        if (!f.exists()) return null
        return try {
            // Limit 4 keeps any further newlines inside the fourth field; fewer than two lines
            // throws and ends in the catch.
            val parts = f.readText().split("\n", limit = 4)
            KeyCheckout(
                keyId = parts[0],
                privateKeyBase64 = parts[1],
                checkoutUrl = parts.getOrNull(2).orEmpty(),
                statusToken = parts.getOrNull(3).orEmpty(),
            )
        } catch (x: Exception) {
            // An unreadable or malformed file counts as no stored checkout.
            null
        }
    }

    actual override fun save(checkout: KeyCheckout) {
        val f = file()
        f.parentFile?.mkdirs()
        // Field order must match the indices read in load.
        f.writeText(
            listOf(checkout.keyId, checkout.privateKeyBase64, checkout.checkoutUrl, checkout.statusToken)
                .joinToString("\n"),
        )
    }

    actual override fun clear() {
        // A missing file is not an error; the false result is ignored.
        file().delete()
    }

    private fun file(): File {
        val dir = File(System.getProperty("user.home"), ".pokercalc")
        return File(dir, "license.key")
    }

    class HttpAnswer(val status: Int, val body: String)

    companion object {
        val client: HttpClient = HttpClient.newHttpClient()

        // Performs a GET request; any failure yields null instead of throwing.
        suspend fun httpGet(url: String, headers: Map<String, String>): HttpAnswer? = withContext(Dispatchers.IO) {
            runCatching {
                // The 15-second timeout bounds waiting for the response, then returns null.
                val builder = HttpRequest.newBuilder(URI(url))
                    .timeout(Duration.ofSeconds(15))
                    .apply {
                        headers.forEach { (k, v) -> header(k, v) }
                    }
                val request = builder.GET().build()
                val r = client.send(request, HttpResponse.BodyHandlers.ofString())
                HttpAnswer(r.statusCode(), r.body())
            }.getOrNull()
        }
    }
}
