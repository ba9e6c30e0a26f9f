/*
 * Stores string-to-long maps and string lists in the shared Defaults as JSON text under the
 * caller's key. Reads fall back to an empty collection when the key is absent or its text does not
 * decode, so callers never see a parse error. All four methods synchronize on the same object.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.Defaults
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** [ChatDefaults] over the shared [Defaults], stored as JSON strings. */
object DefaultsChatDefaults : ChatDefaults {
    private val json = Json { ignoreUnknownKeys = true }
    private val mapSer = MapSerializer(String.serializer(), Long.serializer())
    private val listSer = ListSerializer(String.serializer())

    /**
     * Sharing one lock with the setters keeps a read from interleaving with a write made through
     * this object.
     */
    @Synchronized
    override fun longMap(key: String): Map<String, Long> {
        val s = Defaults.standard.string(key) ?: return emptyMap()
        return try {
            json.decodeFromString(mapSer, s)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    @Synchronized
    override fun setLongMap(key: String, value: Map<String, Long>) {
        Defaults.standard.set(key, json.encodeToString(mapSer, value))
    }

    @Synchronized
    override fun stringList(key: String): List<String> {
        val s = Defaults.standard.string(key) ?: return emptyList()
        return try {
            json.decodeFromString(listSer, s)
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    override fun setStringList(key: String, value: List<String>) {
        Defaults.standard.set(key, json.encodeToString(listSer, value))
    }
}
