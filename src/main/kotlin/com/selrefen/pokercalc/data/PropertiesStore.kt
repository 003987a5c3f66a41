/*
 * Persists string key/value pairs in a UTF-8 properties file that is loaded once at construction
 * and rewritten in full on each changed put. Reads consult the overrides first, then the loaded
 * properties.
 */
package com.selrefen.pokercalc.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Реализация `KeyValueStore` поверх `java.util.Properties` в текстовом файле (UTF-8).
 */
class PropertiesStore(
    private val file: File,
    /** Значения, перекрывающие содержимое файла при чтении. */
    private val overrides: Map<String, String> = emptyMap(),
) : KeyValueStore {

    private val props = Properties().apply {
        // A missing or unreadable file leaves the store empty instead of failing construction.
        if (file.isFile) runCatching {
            file.inputStream().reader(Charsets.UTF_8).use { load(it) }
        }
    }

    @Synchronized
    override fun getString(key: String): String? =
        overrides[key] ?: props.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String) {
        // Comparison is against the file's values, not the overrides, so an unchanged value skips
        // the disk write.
        if (props.getProperty(key) == value) return
        props.setProperty(key, value)
        // Атомарная замена через временный файл.
        file.parentFile?.mkdirs()
        // Writing everything to a sibling .tmp file first, then moving it over the target, keeps a
        // half-written file from replacing the old one.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().writer(Charsets.UTF_8).use { props.store(it, null) }
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
