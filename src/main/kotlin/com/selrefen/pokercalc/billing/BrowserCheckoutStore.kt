package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.KeyValueStore
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The desktop [BillingStore]: Pro is bought on the checkout page [purchaseLink] opens in the
 * browser, and what this user owns is asked of the billing service (RevenueCat, with the public
 * [apiKey]) for the app user id kept in [kv]. As a [CheckoutStore] it keeps a browser checkout's
 * licence key between runs.
 */
class BrowserCheckoutStore(
    private val kv: KeyValueStore,
    private val apiKey: String,
    /** The https checkout page, or null when none is set; then nothing can be bought here. */
    private val purchaseLink: String?,
    /** Opens a page in the desktop's own browser. */
    private val browse: (URI) -> Unit = { Desktop.getDesktop().browse(it) },
    /** The pause between two checks while a checkout goes on in the browser. */
    private val checkMillis: Long = CHECK_MILLIS,
) : BillingStore, CheckoutStore {

    override val canBuy: Boolean get() = purchaseLink != null

    override val purchaseInBrowser: Boolean get() = true

    /** The products of this user's entitlements in force; null when the service can't be read. */
    override suspend fun snapshot(): StoreSnapshot? {
        val answer = httpGet(
            "$serviceUrl/v1/subscribers/${URLEncoder.encode(appUserId(), Charsets.UTF_8)}",
            mapOf("Authorization" to "Bearer $apiKey", "Accept" to "application/json"),
        ) ?: return null
        if (answer.status != 200) return null
        // The checkout page shows the price, so no product is listed here. A malformed answer
        // counts as no answer.
        return runCatching { StoreSnapshot(products = emptyList(), owned = owned(answer.body)) }.getOrNull()
    }

    /**
     * Opens the checkout for this user's id, then asks the service until it reports [productId]
     * owned. Null when the wait ends first: the purchase goes on outside the app, and a later
     * refresh finds it.
     */
    override suspend fun purchase(productId: String): PurchaseResult? {
        val link = purchaseLink ?: return PurchaseResult.UNAVAILABLE
        // The checkout credits the app user id that ends the link.
        val url = link.trimEnd('/') + "/" + URLEncoder.encode(appUserId(), Charsets.UTF_8)
        if (runCatching { browse(URI(url)) }.isFailure) return PurchaseResult.FAILED
        repeat(CHECKS) {
            delay(checkMillis)
            if (snapshot()?.owns(productId) == true) return PurchaseResult.PURCHASED
        }
        return null
    }

    override suspend fun restore(): StoreSnapshot? = snapshot()

    override suspend fun shareableUserId(): String? = appUserId()

    /** From now on this install asks for [appUserId]'s purchases. */
    override suspend fun adopt(appUserId: String): Boolean {
        kv.putString(USER_KEY, appUserId)
        return true
    }

    /** The app user id, made on first use from this device's id ("fl_" and 32 hex digits). */
    private fun appUserId(): String =
        kv.getString(USER_KEY) ?: ("fl_" + LinkService.deviceId(kv)).also { kv.putString(USER_KEY, it) }

    /**
     * The product of each entitlement not expired in a subscriber answer such as
     * `{"subscriber":{"entitlements":{"pro":{"product_identifier":"…","purchase_date":"2024-05-01T10:00:00Z","expires_date":null}}}}`.
     * A missing or mistyped field throws.
     */
    private fun owned(body: String): List<OwnedProduct> {
        val subscriber = (MiniJson.parse(body) as Map<*, *>)["subscriber"] as Map<*, *>
        val now = Instant.now()
        return (subscriber["entitlements"] as Map<*, *>).values.map { it as Map<*, *> }
            // A null expiry never ends (a one-time purchase).
            .filter { e -> (e["expires_date"] as String?)?.let { Instant.parse(it).isAfter(now) } ?: true }
            .map { e ->
                OwnedProduct(
                    id = e["product_identifier"] as String,
                    purchasedAtMillis = Instant.parse(e["purchase_date"] as String).toEpochMilli(),
                )
            }
    }

    override fun load(): KeyCheckout? {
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

    override fun save(checkout: KeyCheckout) {
        val f = file()
        f.parentFile?.mkdirs()
        // Field order must match the indices read in load.
        f.writeText(
            listOf(checkout.keyId, checkout.privateKeyBase64, checkout.checkoutUrl, checkout.statusToken)
                .joinToString("\n"),
        )
    }

    override fun clear() {
        // A missing file is not an error; the false result is ignored.
        file().delete()
    }

    private fun file(): File {
        val dir = File(System.getProperty("user.home"), ".pokercalc")
        return File(dir, "license.key")
    }

    class HttpAnswer(val status: Int, val body: String)

    companion object {
        /** Key under which the app user id is kept. */
        const val USER_KEY = "proAppUserId"

        /** Checks every 3 seconds for two minutes while a checkout is open in the browser. */
        const val CHECK_MILLIS = 3_000L
        const val CHECKS = 40

        /** The billing service; `-Dflopline.revenuecat.url` names another (the stand-in in stubs/). */
        val serviceUrl: String
            get() = System.getProperty("flopline.revenuecat.url") ?: "https://api.revenuecat.com"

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
