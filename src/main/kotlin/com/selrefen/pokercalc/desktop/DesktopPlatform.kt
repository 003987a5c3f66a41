package com.selrefen.pokercalc.desktop

import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.data.PropertiesStore
import com.selrefen.pokercalc.data.SyncedKeyValueStore
import com.selrefen.pokercalc.stubs.FolderCloudStore
import java.io.File

/**
 * Desktop wiring:
 * - [install] sets the version and debug flag and, in debug only, takes the
 *   launch overrides (including a `dataDir` override);
 * - [store] is the persisted settings file in [dataDir], created with the
 *   current overrides.
 *
 * Outside debug the overrides are always empty.
 */
object DesktopPlatform {

    enum class Os { MAC, WINDOWS, LINUX }

    var version: String = "dev"
    private set
    var debug: Boolean = false
    private set

    /**
     * The OS family, resolved lazily from the `os.name` system property; an
     * unknown OS falls to [Os.LINUX].
     */
    val os: Os by lazy {
        // Kotlin's lowercase() ignores the default locale, so a language picked through
        // DesktopLanguage cannot change this match.
        val name = System.getProperty("os.name").lowercase()
        when {
            name.startsWith("mac") -> Os.MAC
            name.startsWith("windows") -> Os.WINDOWS
            else -> Os.LINUX
        }
    }

    /** The per-OS config root, before any debug `dataDir` override. */
    private val systemDataDir: File by lazy {
        val home = System.getProperty("user.home")
        when (os) {
            Os.MAC -> File(home, "Library/Application Support/Flopline")
            // A missing or blank APPDATA falls back to the usual Roaming path under the home
            // directory.
            Os.WINDOWS -> File(
                System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
                    ?: "$home\\AppData\\Roaming",
                "Flopline",
            )
            Os.LINUX -> File(
                System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                    ?: "$home/.config",
                "flopline",
            )
        }
    }

    private var overrides: Map<String, String> = emptyMap()
    private var dataDirOverride: File? = null
    private var settings: KeyValueStore? = null

    fun install(version: String, debug: Boolean, launchOverrides: Map<String, String> = emptyMap()) {
        this.version = version
        this.debug = debug
        // Outside debug, launch overrides are dropped, so neither dataDir nor the store can be
        // redirected.
        overrides = if (debug) launchOverrides else emptyMap()
        dataDirOverride = overrides["dataDir"]?.let(::File)
        // Drops the cached store so the next access opens it under the new dataDir with the new
        // overrides.
        settings = null
    }

    /** The per-OS config dir, or the `dataDir` debug override. */
    val dataDir: File get() = dataDirOverride ?: systemDataDir

    /**
     * Created on first access and cached until the next install; earlier references keep the old
     * file.
     */
    val store: KeyValueStore
        get() = settings ?: PropertiesStore(File(dataDir, "settings.properties"), overrides).let { local ->
            // `-Dflopline.cloud.dir` names the folder that stands in for the cloud store (stubs/).
            System.getProperty("flopline.cloud.dir")?.let { SyncedKeyValueStore(local, FolderCloudStore(File(it))) } ?: local
        }.also {
            settings = it
        }
}
