package com.selbelor.meet.core

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Lightweight JSON persistence under `root`. Best-effort: every op is guarded and a failure
 *  becomes null/no-op. */
object Store {
    @Volatile var root: File? = null
    @JvmName("setRootDir") fun setRoot(dir: File) { root = dir }
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Throws if root is unset. Calling it outside a try, as save does, lets that escape.
     */
    val dir: File get() = File(checkNotNull(root) { "Store.root was not set" }, "LucidMeet").apply { mkdirs() }

    /**
     * A missing file, a read error, a decode error or an unset root all give null.
     */
    inline fun <reified T> load(name: String): T? =
        try {
            File(dir, name).takeIf { it.isFile }?.readText()?.let { json.decodeFromString<T>(it) }
        } catch (e: Exception) { null }

    inline fun <reified T> save(name: String, value: T?) {
        val f = File(dir, name)
        // A null value deletes the stored file.
        if (value == null) { f.delete(); return }
        try {
            // Write to a temp file, then rename over the target.
            val tmp = File(dir, "$name.tmp"); tmp.writeText(json.encodeToString(value))
            // renameTo can fail when the target exists, so the target is deleted and the rename
            // retried.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }  // force-rename fallback
        } catch (e: Exception) { /* best-effort */ }
    }
}
