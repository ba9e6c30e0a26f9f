/*
 * Holds the metadata and key needed to decrypt one file, converts to and from CJSON, and compares
 * by value. from is strict: the key set must be exactly the seven base fields, optionally plus
 * clip. Each field is format-checked, and every failure throws the same error.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatClip

class ChatFileDescriptor(
    val fid: String,
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val sha256: String,
    val key: ByteArray,
    val clip: ChatClip? = null,
) {
    val json: CJSON
        get() {
            val entries = LinkedHashMap(
                mapOf(
                    "fid" to CJSON.str(fid),
                    "id" to CJSON.str(id),
                    "name" to CJSON.str(name),
                    "mime" to CJSON.str(mime),
                    "size" to CJSON.int(size),
                    "sha256" to CJSON.str(sha256),
                    "key" to CJSON.str(ChatE2EE.b64(key)),
                )
            )
            // clip is written only when present, which matches its optional key in from.
            clip?.let { entries["clip"] = it.json }
            return CJSON.obj(entries)
        }

    /**
     * key is a ByteArray, so it is compared by content rather than by reference. hashCode uses the
     * same rule, so equal descriptors hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ChatFileDescriptor) return false
        return fid == other.fid &&
            id == other.id &&
            name == other.name &&
            mime == other.mime &&
            size == other.size &&
            sha256 == other.sha256 &&
            key.contentEquals(other.key) &&
            clip == other.clip
    }

    override fun hashCode(): Int {
        var result = listOf(fid, id, name, mime, size, sha256, clip).hashCode()
        result = 31 * result + key.contentHashCode()
        return result
    }

    companion object {
        private val base = setOf("fid", "id", "name", "mime", "size", "sha256", "key")

        fun from(v: CJSON): ChatFileDescriptor {
            val keys = v.keys.toSet()
            val error = ChatE2EEError("payload: file descriptor")
            if (keys != base && keys != base + "clip") throw error
            val fid = v["fid"]?.text?.takeIf { ChatE2EE.isHex(it, 16) } ?: throw error
            val id = v["id"]?.text ?: throw error
            val name = v["name"]?.text ?: throw error
            val mime = v["mime"]?.text ?: throw error
            val size = v["size"]?.integer?.takeIf { it >= 0 } ?: throw error
            // This value is later compared against the hex form of the decrypted bytes' SHA-256
            // digest.
            val sha = v["sha256"]?.text?.takeIf { ChatE2EE.isHex(it, 32) } ?: throw error
            // Anything that does not yield exactly 32 decoded bytes is rejected.
            val key = v["key"]?.text?.let { ChatE2EE.unb64(it) }?.takeIf { it.size == 32 } ?: throw error
            return ChatFileDescriptor(fid, id, name, mime, size, sha, key, v["clip"]?.let { ChatClip.from(it) })
        }
    }
}
