/*
 * Stand-in for the platform cloud key-value store (`data/CloudStore`): a folder, one file per
 * key, that copies of the app on this machine share (`-Dflopline.cloud.dir`). A daemon thread
 * looks at the folder every second and reports the keys another copy changed.
 */
package com.selrefen.pokercalc.stubs

import com.selrefen.pokercalc.data.CloudStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer

class FolderCloudStore(private val dir: File, pollMillis: Long = 1_000) : CloudStore {

    private val listeners = CopyOnWriteArrayList<(Set<String>, Boolean) -> Unit>()

    /** The last value read or written for each key, so that only other copies' writes are reported. */
    private val known = HashMap<String, String>()

    init {
        dir.mkdirs()
        synchronized(known) { known.putAll(values()) }
        fixedRateTimer("cloud-folder", daemon = true, initialDelay = pollMillis, period = pollMillis) { poll() }
    }

    override fun onExternalChange(listener: (changedKeys: Set<String>, reset: Boolean) -> Unit) {
        listeners += listener
    }

    override fun getString(key: String): String? =
        File(dir, key).takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }

    override fun putString(key: String, value: String) = synchronized(known) {
        known[key] = value
        // Written beside the file and moved over it, so another copy never reads half a value.
        val tmp = File(dir, ".$key.tmp")
        tmp.writeText(value)
        Files.move(tmp.toPath(), File(dir, key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        Unit
    }

    private fun poll() {
        val changed = synchronized(known) {
            values().filter { (key, value) -> known[key] != value }.onEach { (key, value) -> known[key] = value }.keys
        }
        // A listener that throws must not end the timer's thread.
        if (changed.isNotEmpty()) listeners.forEach { runCatching { it(changed, false) } }
    }

    /** Every key's value in the folder; the temporary files start with a dot and are left out. */
    private fun values(): Map<String, String> =
        dir.listFiles().orEmpty().filter { it.isFile && !it.name.startsWith(".") }
            .mapNotNull { f -> getString(f.name)?.let { f.name to it } }.toMap()
}
