package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.data.KeyValueStore
import java.security.SecureRandom

/**
 * Client for the billing server's /v1/link and /v1/devices routes.
 *
 * The device holding the subscription issues a one-time code; another device
 * claims it to receive the App User ID.
 *
 * HTTP is injected; a null answer from [post] means the server was not reached.
 */
class LinkService(
    private val post: suspend (path: String, json: String) -> Pair<Int, String>?,
) {

    suspend fun start(appUserId: String, me: DeviceIdentity): LinkAnswer<LinkCode> =
        call(
            "/v1/link/start",
            """{"appUserId":${q(appUserId)},"device":${device(me)}}""",
        ) { obj ->
            LinkCode(obj["code"] as String, (obj["expiresAt"] as Double).toLong())
        }

    suspend fun claim(code: String, me: DeviceIdentity): LinkAnswer<String> =
        call(
            "/v1/link/claim",
            """{"code":${q(code)},"device":${device(me)}}""",
        ) { obj -> obj["appUserId"] as String }

    suspend fun devices(appUserId: String, me: DeviceIdentity): LinkAnswer<List<LinkedDevice>> =
        call(
            "/v1/devices",
            """{"appUserId":${q(appUserId)},"deviceId":${q(me.id)}}""",
        ) { obj -> devices(obj["devices"]) }

    suspend fun remove(
        appUserId: String,
        me: DeviceIdentity,
        removeId: String,
    ): LinkAnswer<List<LinkedDevice>> =
        call(
            "/v1/devices/remove",
            """{"appUserId":${q(appUserId)},"deviceId":${q(me.id)},"removeId":${q(removeId)}}""",
        ) { obj -> devices(obj["devices"]) }

    private suspend fun <T> call(
        path: String,
        json: String,
        read: (Map<*, *>) -> T,
    ): LinkAnswer<T> {
        val answer = post(path, json) ?: return LinkAnswer.Offline
        val (status, body) = answer
        // The body must parse to a JSON object before the status is looked at, so even a 404 with
        // another body gives Failed.
        val obj = runCatching { MiniJson.parse(body) as Map<*, *> }.getOrNull()
            ?: return LinkAnswer.Failed

        return when {
            // A missing or mistyped field makes read throw; that becomes Failed instead of
            // escaping.
            status == 200 ->
                runCatching { LinkAnswer.Ok(read(obj)) }.getOrDefault(LinkAnswer.Failed)

            status == 409 && obj["error"] == "device_limit" ->
                LinkAnswer.DeviceLimit(devices(obj["devices"]))

            // A 400 counts as an unknown code only with error "code".
            status == 404 || (status == 400 && obj["error"] == "code") ->
                LinkAnswer.UnknownCode

            else -> LinkAnswer.Failed
        }
    }

    private fun q(s: String) = MiniJson.quote(s)

    /**
     * Names are cut to 40 characters before sending.
     */
    private fun device(d: DeviceIdentity): String =
        """{"id":${q(d.id)},"name":${q(d.name.take(40))},"platform":${q(d.platform)}}"""

    /**
     * Entries without a string id are dropped; other missing fields fall back to empty or 0.
     */
    private fun devices(raw: Any?): List<LinkedDevice> =
        (raw as? List<*> ?: emptyList<Any?>()).mapNotNull { entry ->
            val m = entry as? Map<*, *> ?: return@mapNotNull null
            LinkedDevice(
                id = m["id"] as? String ?: return@mapNotNull null,
                name = m["name"] as? String ?: "",
                platform = m["platform"] as? String ?: "",
                addedAt = (m["addedAt"] as? Double)?.toLong() ?: 0L,
            )
        }

    companion object {
        const val MAX_DEVICES = 5

        /**
         * Key under which this device's identifier is stored.
         */
        const val DEVICE_ID_KEY = "proDeviceId"

        /**
         * Returns the stored device id, creating and storing a random
         * 32-hex-digit one if none is stored or the stored one is malformed.
         */
        fun deviceId(kv: KeyValueStore): String {
            // Any other stored value, such as uppercase hex, is replaced by a new id.
            kv.getString(DEVICE_ID_KEY)?.let { if (it.matches(Regex("^[0-9a-f]{32}$"))) return it }
            val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Masking to 0..255 keeps negative bytes positive: -1 gives "ff", 10 gives "0a", so 16
            // bytes always make 32 digits, matching the check above.
            val fresh = bytes.joinToString("") {
                (it.toInt() and 0xff).toString(16).padStart(2, '0')
            }
            kv.putString(DEVICE_ID_KEY, fresh)
            return fresh
        }

        /**
         * Normalise what the user typed into a valid code pattern.
         *
         * Hyphens, spaces and case are ignored; characters easily mixed up are
         * not part of the alphabet, so they are rejected here rather than
         * looked up on the server.
         */
        fun normalise(text: String): String? {
            // For example " ab3d-ef7h " becomes "AB3DEF7H".
            val cleaned = text.uppercase().filter { it.isLetterOrDigit() }
            if (cleaned.length != 8) return null
            if (cleaned.any { it !in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" }) return null
            return cleaned
        }
    }
}
