package com.selbelor.meet.chat

/**
 * A y-crdt conflict-resolution engine.
 * Integrates YUpdates (insert + delete structs) into a deterministic,
 * convergent document: sequences honor origin/rightOrigin, so any application
 * order converges. Supports map sets, array inserts, text with rich-text
 * formatting marks, embeds, and nested structured types.
 */
internal class YDoc {
    /** Running byte weight of updates applied to this doc. */
    var bytes = 0
        private set

    private val units = ArrayList<YUnit>()
    private val index = HashMap<YID, Int>() // YID -> unit index
    private val types = HashMap<YParent, TypeState>() // type parent -> start + map
    private val next = HashMap<Long, Long>() // client -> next expected clock
    private val pending = HashMap<Long, HashMap<YID, YUnit>>()
    private var pendingDeletes = HashMap<Long, MutableList<Pair<Long, Long>>>()

    /** Per-client compacted tombstone ranges. */
    private val gcRanges = HashMap<Long, MutableList<Triple<Long, Long, Int>>>()

    class TypeState {
        var start: Int? = null
        val map = HashMap<String, Int>()
    }

    /** One item in a sequence. */
    data class YUnit(
        val id: YID,
        var origin: YID?,
        val rightOrigin: YID?,
        var parent: YParent?,
        var parentSub: String?,
        val content: YContent,
        var left: Int?,
        var right: Int?,
        var deleted: Boolean,
        var gc: Boolean,
        var length: Long = 1,
    )

    /** The unit index for [id] — the pristine index first, then compacted GC ranges. */
    private fun find(id: YID): Int? {
        index[id]?.let { return it }
        val ranges = gcRanges[id.client] ?: return null
        for ((s, e, i) in ranges) {
            // GC ranges are half-open: [start, start + length).
            if (id.clock >= s && id.clock < e) return i
        }
        return null
    }

    /** True if any updates are still waiting for missing dependencies. */
    val hasPending: Boolean
        get() = pending.values.any { it.isNotEmpty() }

    /** { client → nextExpectedClock }. */
    val stateVector: Map<Long, Long>
        get() = HashMap(next)

    /**
     * Integrate an update. [size] is its byte weight, added to the running
     * [bytes] total and checked against the 8 MiB ceiling — bounding decoded
     * memory before it grows unbounded.
     */
    @Throws(YjsError::class)
    fun apply(u: YUpdate, size: Int = 0) {
        bytes += size
        // The weight is added before the check and stays counted even when this throws. No struct
        // of the rejected update is applied.
        if (bytes > 8 * 1024 * 1024) throw YjsError("This canvas is too large to change here.")
        for (s in u.structs) {
            if (s.kind == YStruct.Kind.skip) continue
            if (s.kind == YStruct.Kind.gc) {
                // A dead range: record it once (idempotent).
                val front = next[s.id.client] ?: 0L
                if (s.id.clock + s.length <= front) continue
                // Only the part at or past the frontier is still uncovered.
                val gid = if (s.id.clock < front) YID(s.id.client, front) else s.id
                pending.getOrPut(s.id.client) { HashMap() }[gid] =
                    YUnit(gid, null, null, null, null, YContent.Deleted, null, null, deleted = true, gc = true, length = s.id.clock + s.length - gid.clock)
                continue
            }
            s.content.forEachIndexed { k, c ->
                val id = YID(s.id.client, s.id.clock + k)
                // Clocks already integrated or below the frontier are skipped, so reapplying an
                // update is a no-op.
                if (index[id] != null || id.clock < (next[id.client] ?: 0L)) return@forEachIndexed
                pending.getOrPut(id.client) { HashMap() }[id] =
                    YUnit(id, if (k == 0) s.origin else YID(id.client, id.clock - 1), s.rightOrigin,
                        if (k == 0) s.parent else null, if (k == 0) s.parentSub else null, c, null, null, false, false)
            }
        }
        for ((client, dels) in u.deletes) pendingDeletes.getOrPut(client) { ArrayList() }.addAll(dels)
        integratePending()
        applyDeletes()
    }

    /** Whether a unit's origin references resolve to integrated units. */
    private fun deps(u: YUnit): Boolean {
        // A tombstone depends on nothing, so it can integrate as soon as its clock is next.
        if (u.gc) return true // a tombstone has no sequence links to resolve
        u.origin?.let { if (find(it) == null) return false }
        if (u.rightOrigin != null && find(u.rightOrigin) == null) return false
        val p = u.parent
        if (p is YParent.Item && find(p.id) == null) return false
        return true
    }

    private fun integratePending() {
        var progress = true
        while (progress) {
            progress = false
            // Clients are visited in sorted order so integration is deterministic. The outer loop
            // repeats because integrating one client's unit can satisfy another client's origin.
            for (client in pending.keys.toList().sorted()) {
                while (true) {
                    val want = next[client] ?: 0L
                    val u = pending[client]?.get(YID(client, want)) ?: break
                    if (!deps(u)) break
                    pending[client]?.remove(u.id)
                    integrate(u)
                    // The frontier advances by the unit's length. A GC range at clock 5 with
                    // length 3 moves it to 8.
                    next[client] = want + u.length
                    progress = true
                }
                // Parked units below the frontier are already covered, for example by a GC range,
                // and are dropped.
                next[client]?.let { val n = it; pending[client]?.keys?.removeAll { k -> k.clock < n } }
            }
        }
    }

    /** True if unit [i] is a GC tombstone. */
    private fun isGC(i: Int?): Boolean {
        if (i == null) return false
        return units[i].gc
    }

    private fun integrate(unit: YUnit) {
        val u = unit.copy()
        val idx = units.size
        // Own copy, so markers set below don't mutate shared update storage.
        units.add(unit.copy())
        index[u.id] = idx

        if (u.gc) {
            // A compacted GC tombstone: no sequence position, just a known
            // clock range for translation + dependency resolution.
            gcRanges.getOrPut(u.id.client) { ArrayList() }
                .add(Triple(u.id.clock, u.id.clock + u.length, idx))
            return
        }

        // `left` may be moved by the conflict scan below.
        var left = if (u.origin != null) find(u.origin!!) else null
        val right = if (u.rightOrigin != null) find(u.rightOrigin!!) else null
        // A unit without an explicit parent inherits the parent and key of whichever origin
        // resolved.
        if (u.parent == null) {
            if (left != null) {
                u.parent = units[left].parent
                u.parentSub = units[left].parentSub
            } else if (right != null) {
                u.parent = units[right].parent
                u.parentSub = units[right].parentSub
            }
        }
        val parent = u.parent
        // A unit next to a GC tombstone, or without a resolvable parent, is
        // kept as a GC tombstone itself.
        if (isGC(left) || isGC(right) || parent == null) {
            units[idx].gc = true
            units[idx].deleted = true
            return
        }
        // The owning type: an item parent must be an integrated, live structured type.
        val parentType: YParent = parent
        if (parentType is YParent.Item) {
            val idx2 = find(parentType.id)
            val content = if (idx2 == null) null else units[idx2].content
            if (idx2 == null || units[idx2].gc || content !is YContent.Type) {
                units[idx].gc = true; units[idx].deleted = true
                return
            }
        }
        // The parent resolved on the working copy is written to the stored unit only after it has
        // passed the checks above.
        units[idx].parent = parent
        val parentSub = u.parentSub
        units[idx].parentSub = parentSub
        val ts = types.getOrPut(parentType) { TypeState() }

        // Conflict resolution: scan from left.right (or the map chain head /
        // type start) up to the right origin to pick `left`.
        var o: Int? = if (left == null) {
            if (parentSub != null) {
                var c = ts.map[parentSub]
                // `ts.map[key]` holds the chain tail, the current winner. Walking `left` reaches
                // the chain head, where the scan starts.
                while (c != null) { c = units[c].left ?: break }
                c
            } else {
                ts.start
            }
        } else {
            units[left].right
        }
        // The scan runs only when something may sit between the two origins. With no left, that is
        // an empty type or a right origin that has a left neighbour. With a left, it is a left
        // whose right is not the right origin. Otherwise the unit simply goes between its origins.
        if ((left == null && (right == null || units[right].left != null)) || (left != null && units[left].right != right)) {
            val seen = HashSet<Int>(); val future = HashSet<Int>()
            outer@ while (o != null && o != right) {
                future.add(o); seen.add(o)
                val oid = units[o].origin
                val o_ao = if (oid != null) find(oid) else null
                when {
                    // Concurrent units with the same origin are ordered by client id, lower first.
                    // The new unit moves past a lower-id unit and stops before a higher-id one
                    // that shares its right origin.
                    units[o].origin == u.origin -> {
                        if (units[o].id.client < u.id.client) { left = o; future.clear() }
                        else if (units[o].rightOrigin == u.rightOrigin) break@outer
                    }
                    // A unit whose origin was already scanned, but not in the current tentative
                    // run, belongs before the new unit. It moves `left` past it. This keeps every
                    // replica on the same order.
                    o_ao != null && seen.contains(o_ao) -> {
                        if (!future.contains(o_ao)) { left = o; future.clear() }
                    }
                    else -> break@outer
                }
                o = units[o].right
            }
        }

        units[idx].left = left
        if (left != null) {
            units[idx].right = units[left].right
            units[left].right = idx
        } else {
            val r: Int? = if (parentSub != null) {
                var r = ts.map[parentSub]
                while (true) { val l = r; if (l == null || units[l].left == null) break; r = units[l].left }
                r
            } else {
                val prev = ts.start
                // With no left, a sequence unit becomes the type's new start, ahead of the old
                // one.
                ts.start = idx
                prev
            }
            units[idx].right = r
        }
        val rightIdx = units[idx].right
        if (rightIdx != null) {
            units[rightIdx].left = idx
            // A map value that lands with a right neighbour is already overtaken by a concurrent
            // value for the key, so it is stored deleted.
            if (parentSub != null) units[idx].deleted = true // superseded map value
        } else if (parentSub != null) {
            // The new chain tail becomes the key's winner, and the value it overtook is marked
            // deleted.
            ts.map[parentSub] = idx
            left?.let { units[it].deleted = true }
        }
        types[parentType] = ts
    }

    /** Apply delete structs; unknown targets are parked for later replay. */
    private fun applyDeletes() {
        val remaining = HashMap<Long, MutableList<Pair<Long, Long>>>()
        for ((client, ranges) in pendingDeletes) {
            val frontier = next[client] ?: 0L
            for ((start, len) in ranges) {
                if (len <= 0) continue
                val end = start + len
                // Catches overflow of `start + len`.
                if (end <= start) continue
                // A delete range is split at the client's frontier. With frontier 10 and range (8,
                // 5), clocks 8 and 9 are deleted now and (10, 3) stays parked.
                if (start < frontier) {
                    val hi = minOf(end, frontier)
                    // Iterating clocks costs the range width, and scanning the index costs the
                    // unit count. The narrower walk is chosen.
                    if (hi - start <= units.size) {
                        var i = start
                        while (i < hi) {
                            index[YID(client, i)]?.let { units[it].deleted = true }
                            i++
                        }
                    } else {
                        // A range wider than the doc: visit only the indexed units.
                        for ((id, at) in index) {
                            if (id.client == client && id.clock >= start && id.clock < hi) units[at].deleted = true
                        }
                    }
                }
                if (end > frontier) remaining.getOrPut(client) { ArrayList() }.add(maxOf(start, frontier) to (end - maxOf(start, frontier)))
            }
        }
        pendingDeletes = remaining
    }

    /** True when neither the unit nor any ancestor in its parent chain is deleted. */
    private fun alive(index: Int): Boolean {
        var i: Int? = index
        var depth = 0
        while (i != null && depth < 64) {
            val u = units[i]
            if (u.deleted) return false
            val p = u.parent
            i = if (p is YParent.Item) this.index[p.id] else null
            depth++
        }
        // Parent chains 64 or more deep are reported as not alive.
        return depth < 64
    }

    /** Sequence unit indices for a type, dropping deleted / non-countable / orphaned. */
    fun sequence(parent: YParent): List<Int> {
        val out = ArrayList<Int>()
        var i: Int? = types[parent]?.start
        var guard = 0
        // The step count is capped at the unit count, so a cyclic `right` chain cannot loop
        // forever.
        while (i != null && guard <= units.size) {
            val u = units[i]
            if (!u.deleted && u.content.countable && alive(i)) out.add(i)
            i = u.right
            guard++
        }
        return out
    }

    /**
     * Every non-deleted unit index in a branch's sequence — including format
     * and embed markers (which [sequence] excludes) and NOT filtered by
     * [alive]. Rich text needs the markers.
     */
    fun textSequence(parent: YParent): List<Int> {
        val out = ArrayList<Int>()
        var i: Int? = types[parent]?.start
        var guard = 0
        while (i != null && guard <= units.size) {
            val u = units[i]
            if (!u.deleted) out.add(i)
            i = u.right
            guard++
        }
        return out
    }

    /** The winning (non-deleted) value for a map key. */
    fun mapValue(parent: YParent, key: String): YContent? {
        val i = types[parent]?.map?.get(key) ?: return null
        if (units[i].deleted) return null
        return units[i].content
    }

    /** All live map keys. */
    fun mapKeys(parent: YParent): List<String> {
        val m = LinkedHashMap<String, Int>()
        for ((k, i) in types[parent]?.map ?: emptyMap()) {
            if (!units[i].deleted) m[k] = i
        }
        // Keys come back sorted by string order, not by insertion order.
        return m.keys.sorted()
    }

    /** Plain text: this type's own string units, concatenated in order. */
    fun plainText(parent: YParent): String {
        val b = StringBuilder()
        for (i in sequence(parent)) {
            (units[i].content as? YContent.CodeUnit)?.let { b.append(it.unit) }
        }
        return utf16Decoded(b.toString())
    }

    /**
     * Rich-text deltas: walks the sequence (deleted units excluded),
     * tracking current format marks and emitting runs.
     */
    fun runs(parent: YParent): List<ChatDocRun> {
        val out = ArrayList<ChatDocRun>()
        val attrs = LinkedHashMap<String, YAny>()
        val b = StringBuilder()
        fun flush() {
            if (b.isNotEmpty()) {
                out.add(ChatDocRun(utf16Decoded(b.toString()), LinkedHashMap(attrs)))
                b.setLength(0)
            }
        }
        for (i in textSequence(parent)) {
            when (val c = units[i].content) {
                is YContent.CodeUnit -> b.append(c.unit)
                is YContent.Format -> {
                    flush()
                    // A Null or Undefined value ends that format mark.
                    if (c.value == YAny.Null || c.value == YAny.Undefined) attrs.remove(c.key)
                    else attrs[c.key] = c.value
                }
                is YContent.Embed -> {
                    flush()
                    // An embed is its own run, with empty text and no current format marks.
                    out.add(ChatDocRun("", mapOf("embed" to c.value)))
                }
                else -> {}
            }
        }
        flush()
        return out
    }

    /** The id of unit [i]. */
    fun id(i: Int): YID = units[i].id

    /** The raw content of unit [i]. */
    fun content(i: Int): YContent = units[i].content

    private companion object {
        /**
         * Turn a buffer of UTF-16 code units into a well-formed string,
         * replacing any unpaired surrogate with U+FFFD. Fast path: if no
         * unpaired surrogate is present, return the buffer unchanged.
         */
        fun utf16Decoded(s: String): String {
            var i = 0
            var clean = true
            while (i < s.length) {
                val c = s[i]
                if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                    i += 2
                } else if (c.isLowSurrogate() || c.isHighSurrogate()) {
                    clean = false
                    break
                } else {
                    i++
                }
            }
            if (clean) return s
            val b = StringBuilder(s.length)
            i = 0
            while (i < s.length) {
                val c = s[i]
                if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                    b.append(c).append(s[i + 1])
                    i += 2
                } else {
                    b.append(if (c.isSurrogate()) '\uFFFD' else c)
                    i++
                }
            }
            return b.toString()
        }
    }
}
