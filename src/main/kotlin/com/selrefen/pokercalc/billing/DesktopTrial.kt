package com.selrefen.pokercalc.billing

import com.selrefen.pokercalc.desktop.DesktopPlatform
import com.selrefen.pokercalc.desktop.DesktopPlatform.Os
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * How the desktop build finds the machine it is running on.
 *
 * Each OS offers a different machine identifier. What is sent out is not [machineId] itself but
 * a labelled SHA-256 of it, built in [DesktopTrial.service].
 */
object DesktopTrial {

    fun service(): TrialService? {
        // Ids shorter than 8 characters, including empty ones, count as missing, so no trial
        // service is offered.
        val id = machineId()?.takeIf { it.length >= 8 } ?: return null

        return WorkerTrialService(
            machineHash = sha256("flopline-trial-v1:$id"),
            platform = platform,
            post = ::post,
        )
    }

    /** A readable name for this computer, falling back to a generic one per OS. */
    fun computerName(): String = runCatching {
        val fromOs = when (DesktopPlatform.os) {
            Os.MAC -> run("scutil", "--get", "ComputerName").trim()
            Os.WINDOWS -> System.getenv("COMPUTERNAME").orEmpty()
            Os.LINUX -> InetAddress.getLocalHost().hostName
        }

        // Blank or multi-line output is rejected, and the generic per-OS name below is used
        // instead.
        fromOs.takeIf { it.isNotBlank() && '\n' !in it }
    }.getOrNull() ?: when (DesktopPlatform.os) {
        Os.MAC -> "Mac"
        Os.WINDOWS -> "Windows PC"
        Os.LINUX -> "Linux PC"
    }

    val platform: String get() = when (DesktopPlatform.os) {
        Os.MAC -> "mac"
        Os.WINDOWS -> "windows"
        Os.LINUX -> "linux"
    }

    /**
     * Lowercase hex, two digits per byte: 64 characters for the 32-byte digest.
     */
    fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** The fixed identifier behind this machine, lowercased, or null if the OS refuses to give one. */
    fun machineId(): String? = runCatching {
        when (DesktopPlatform.os) {
            Os.MAC -> Regex("\"IOPlatformUUID\" = \"([0-9A-Fa-f-]+)\"")
                .find(run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"))
                ?.groupValues
                ?.get(1)
            Os.WINDOWS -> Regex("MachineGuid\\s+REG_SZ\\s+([0-9A-Fa-f-]+)")
                .find(run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"))
                ?.groupValues
                ?.get(1)
            Os.LINUX -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
                .map(::File)
                .firstOrNull(File::isFile)
                ?.readText()
                ?.trim()
        }
    }.getOrNull()?.lowercase(Locale.ROOT)

    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()
    }

    /** Status code and body, or null on any failure. */
    suspend fun post(path: String, json: String): Pair<Int, String>? = withContext(Dispatchers.IO) {
        // Timeouts, connection errors and bad URIs all become null. Non-2xx statuses are still
        // returned with their body.
        runCatching {
            // `-Dflopline.worker.url` points the calls at another worker (the stand-in in stubs/).
            val host = System.getProperty("flopline.worker.url") ?: "https://trial-worker.example"
            val request = HttpRequest.newBuilder(URI("$host$path"))
                .timeout(Duration.ofSeconds(15))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            response.statusCode() to response.body()
        }.getOrNull()
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()

        // Reading all output first keeps the child from blocking on a full pipe before the wait.
        process.waitFor(5, TimeUnit.SECONDS)

        return out
    }
}
