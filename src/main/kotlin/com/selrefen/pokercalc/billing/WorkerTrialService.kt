package com.selrefen.pokercalc.billing

/**
 * [TrialService] against the Worker (`POST /v1/trial`). The platform supplies the raw network call as a
 * [post] closure; this class just speaks the protocol and returns null whenever that closure returns null,
 * the status isn't 200, or the answer can't be read.
 */
class WorkerTrialService(
    private val machineHash: String,
    private val platform: String,
    private val post: suspend (path: String, body: String) -> Pair<Int, String>?,
) : TrialService {

    override suspend fun start(offlineStart: Long?): TrialRecord? {
        val body = buildString {
            append("""{"machineHash":${MiniJson.quote(machineHash)},"platform":${MiniJson.quote(platform)}""")
            // startedAt is sent only when an offline start time is given; otherwise the field is
            // left out.
            if (offlineStart != null) append(""","startedAt":$offlineStart""")
            append('}')
        }
        val (status, text) = post("/v1/trial", body) ?: return null
        if (status != 200) return null
        val res = runCatching { MiniJson.parse(text) as Map<*, *> }.getOrNull() ?: return null
        // Only Double values pass; a missing field or any other type yields null.
        val startedAt = res["startedAt"] as? Double ?: return null
        val endsAt = res["endsAt"] as? Double ?: return null
        // toLong() drops any fractional part, and a server answer always counts as synced.
        return TrialRecord(startedAt.toLong(), endsAt.toLong(), synced = true)
    }

    companion object {
        const val SALT = "flopline-trial-v1:"
    }
}
