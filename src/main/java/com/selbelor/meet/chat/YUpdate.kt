/*
 * Parses a binary Yjs-style update into a flat list of structs plus a per-client table of deletion
 * ranges. decode walks the first section client by client and calls decodeStruct for each struct.
 * decodeStruct reads an info byte, optional IDs and a parent, then hands the low five bits to
 * decodeContent. Struct clocks are not stored per struct: each one starts where the previous
 * struct of the same client block ended. Limits on byte size, struct count and deleted units throw
 * YjsError during parsing, and leftover bytes at the end reject the whole update.
 */
package com.selbelor.meet.chat

class YUpdate {
    /**
     * Structs in wire order, grouped by client in the order the update lists the clients.
     */
    val structs = ArrayList<YStruct>()
    /**
     * Keyed by client in first-seen order; a client listed twice gets its ranges appended to one
     * list, each pair holding the two varUints read for one range.
     */
    val deletes = LinkedHashMap<Long, MutableList<Pair<Long, Long>>>()

    /** Client IDs that contribute structs (not just deletions). */
    val insertingClients: Set<Long>
        get() = structs.filter { it.kind != YStruct.Kind.skip }.map { it.id.client }.toSet()

    companion object {
        fun decode(data: ByteArray): YUpdate {
            // Checked before any parsing, so an oversized buffer is rejected without being read.
            if (data.size > maxUpdateBytes) throw YjsError.tooLarge
            val d = YDecoder(data)
            val update = YUpdate()
            var total = 0
            // Deleted content gets one entry per counted unit, so its counts are capped over the
            // whole update as well as per struct.
            var deleted = 0L
            // First section: a client count, then for each client a struct count, the client ID
            // and a starting clock.
            var clients = d.varUint()
            for (i in 0 until clients) {
                val structCount = d.varUint()
                val client = d.varUint()
                var clock = d.varUint()
                // Every struct takes at least one byte, so a count larger than the buffer cannot
                // be satisfied and is rejected before the loop starts.
                if (structCount > data.size) throw YjsError("update ended early")
                for (j in 0 until structCount) {
                    val struct = decodeStruct(d, client, clock)
                    // Skip structs do not count toward maxStructs.
                    if (struct.kind != YStruct.Kind.skip) {
                        total++
                        if (total > maxStructs) throw YjsError.tooLarge
                    }
                    // Only content ref 1 yields Deleted entries, and it yields nothing else, so
                    // checking the first entry is enough.
                    if (struct.content.firstOrNull() === YContent.Deleted) {
                        deleted += struct.length
                        if (deleted > maxDeleted) throw YjsError("deleted range too large")
                    }
                    update.structs += struct
                    // Example: a block starting at clock 5 with structs of length 3 and then 2
                    // gives IDs at clocks 5 and 8.
                    clock += struct.length
                }
            }
            // Second section: deletions, read as a client ID, a range count and that many pairs.
            clients = d.varUint()
            for (i in 0 until clients) {
                val client = d.varUint()
                val count = d.varUint()
                if (count > d.bytes.size) throw YjsError("update ended early")
                val ranges = mutableListOf<Pair<Long, Long>>()
                for (j in 0 until count) ranges += d.varUint() to d.varUint()
                update.deletes.getOrPut(client) { mutableListOf() }.addAll(ranges)
            }
            // Any unread bytes left after both sections make the whole update invalid.
            if (!d.done) throw YjsError("trailing bytes in update")
            return update
        }

        private fun decodeStruct(d: YDecoder, client: Long, clock: Long): YStruct {
            val info = d.u8()
            val id = YID(client, clock)
            // The low five bits pick the struct kind and the top bits are flags; for example, info
            // 0x84 means ref 4 (string) with an origin ID following.
            val ref = info and 0x1f
            when (ref) {
                0 -> {
                    val len = d.varUint()
                    if (len <= 0) throw YjsError("empty struct")
                    return YStruct(YStruct.Kind.gc, id, len, null, null, null, null, emptyList())
                }
                10 -> {
                    val len = d.varUint()
                    if (len <= 0) throw YjsError("empty struct")
                    return YStruct(YStruct.Kind.skip, id, len, null, null, null, null, emptyList())
                }
                else -> {
                    val origin = if (info and 0x80 != 0) readID(d) else null
                    val right = if (info and 0x40 != 0) readID(d) else null
                    var parent: YParent? = null
                    var sub: String? = null
                    // Parent and key are encoded only when neither origin is present; otherwise
                    // both stay null.
                    if (info and 0xC0 == 0) {
                        // A leading 1 means a root type named by a string; any other value means
                        // an item ID follows.
                        parent = if (d.varUint() == 1L) YParent.Root(d.varString()) else YParent.Item(readID(d))
                        if (info and 0x20 != 0) sub = d.varString()
                    }
                    val content = decodeContent(d, ref)
                    if (content.isEmpty()) throw YjsError("empty struct")
                    // The length equals the number of content entries, so a two-character string
                    // gives length 2 and moves the next clock by 2.
                    return YStruct(YStruct.Kind.item, id, content.size.toLong(), origin, right, parent, sub, content)
                }
            }
        }

        private fun readID(d: YDecoder) = YID(d.varUint(), d.varUint())

        private fun decodeContent(d: YDecoder, ref: Int): List<YContent> {
            return when (ref) {
                // This reuses the whole-update deleted cap per struct, so one struct cannot
                // allocate an oversized list.
                1 -> { val len = d.varUint(); if (len > maxDeleted) throw YjsError("deleted range too large"); List(len.toInt()) { YContent.Deleted } }
                2 -> {
                    val len = d.varUint(); if (len > d.bytes.size) throw YjsError("update ended early")
                    // A null from YAny.json falls back to Undefined, so each entry stays a Value.
                    List(len.toInt()) { YContent.Value(YAny.json(d.varString()) ?: YAny.Undefined) }
                }
                3 -> listOf(YContent.Binary(d.varUint8Array()))
                4 -> {
                    val s = d.varString(); if (s.length > 1048576) throw YjsError.tooLarge
                    s.map { YContent.CodeUnit(it) }
                }
                5 -> listOf(YContent.Embed(YAny.json(d.varString()) ?: YAny.Undefined))
                6 -> listOf(YContent.Format(d.varString(), YAny.json(d.varString()) ?: YAny.Null))
                7 -> when (d.varUint()) {
                    0L -> listOf(YContent.Type(YTypeKind.ArrayType))
                    1L -> listOf(YContent.Type(YTypeKind.MapType))
                    2L -> listOf(YContent.Type(YTypeKind.TextType))
                    3L -> listOf(YContent.Type(YTypeKind.XmlElement(d.varString())))
                    4L -> listOf(YContent.Type(YTypeKind.XmlFragmentType))
                    5L -> listOf(YContent.Type(YTypeKind.XmlHook(d.varString())))
                    6L -> listOf(YContent.Type(YTypeKind.XmlTextType))
                    else -> throw YjsError("unknown shared type")
                }
                8 -> { val len = d.varUint(); if (len > d.bytes.size) throw YjsError("update ended early"); List(len.toInt()) { YContent.Value(d.any()) } }
                // The string and value are read only to move the decoder past them.
                9 -> { d.varString(); d.any(); listOf(YContent.Doc) }
                else -> throw YjsError("unknown content")
            }
        }

        // Cap on the raw update size: 8 MiB.
        private const val maxUpdateBytes = 8 * 1024 * 1024
        private const val maxStructs = 10_000
        private const val maxDeleted = 1048576
    }
}
