/*
 * Builds and validates the JSON payload that records one ai exchange: question, answer, cites,
 * tier, route and usage. make assembles the object from typed values and, when the answer is too
 * large, cuts it to a scalar-aligned prefix and marks it with trunc. It then passes the result
 * through check, the same validator used on records read back, and throws if that fails. check
 * delegates nested parts to cite, route and usage, each requiring an exact key set and byte caps
 * measured on string contents and encoded sizes.
 */
package com.selbelor.meet.chate2ee

// The ai record: the q + a pair of an ai panel dm, with its cites, route
// and usage. Every field is bounded and checked, both when the record is
// made and when it is read back.
object ChatAIRecord {
    /**
     * check rejects any tier, activity or outcome outside these sets; an outcome other than
     * answered also requires a code.
     */
    val tiers = setOf("device", "org", "frontier", "personal")
    val activities = setOf("search", "catch_up", "notes", "summary", "brief", "assist")
    val outcomes = setOf("answered", "refused", "failed")
    /**
     * Every record must carry all of these keys; check allows only trunc and code beyond them, so
     * a payload with any other key fails.
     */
    val required = setOf(
        "q", "a", "cites", "tier", "card", "model", "class", "activity", "outcome", "rids",
        "route", "usage",
    )

    // --- caps ----------------------------------------------------------------
    const val qMax = 16_000
    const val aMax = 48_000
    const val citesMax = 40
    const val citeMax = 160
    const val routeListMax = 16
    const val routeIDMax = 64
    const val ridsMax = 2
    const val cardMax = 64
    const val modelMax = 128

    // One cite reference: message vs meeting is decided by its key set,
    // never guessed.
    sealed class Cite {
        data class Message(val cid: String, val mid: String) : Cite()
        data class Meeting(val id: String, val atMs: Long) : Cite()

        val json: CJSON
            get() = when (this) {
                is Message -> CJSON.obj("cid" to CJSON.str(cid), "mid" to CJSON.str(mid))
                is Meeting -> CJSON.obj("meeting" to CJSON.str(id), "at_ms" to CJSON.int(atMs))
            }

        companion object {
            /**
             * The cid and mid pair is tried first, so an object holding both pairs becomes a
             * Message; null means neither pair had text for both keys.
             */
            fun from(v: CJSON): Cite? {
                val cid = v["cid"]?.text
                val mid = v["mid"]?.text
                if (cid != null && mid != null) return Message(cid, mid)
                val id = v["meeting"]?.text
                val at = v["at_ms"]?.integer
                if (id != null && at != null) return Meeting(id, at)
                return null
            }
        }
    }

    // The route projection carried in the record: closed key sets at
    // every level.
    data class Alternative(val capability: String, val whyNot: String)
    data class Route(
        val decisionID: String,
        val feasible: List<String>,
        val chosen: String,
        val alternatives: List<Alternative>,
    ) {
        val json: CJSON
            get() = CJSON.obj(
                "decision_id" to CJSON.str(decisionID),
                "feasible" to CJSON.array(feasible.map { CJSON.str(it) }),
                "chosen" to CJSON.str(chosen),
                "alternatives" to CJSON.array(alternatives.map {
                    CJSON.obj("capability_id" to CJSON.str(it.capability), "why_not" to CJSON.str(it.whyNot))
                }),
            )
    }

    data class Usage(val tokensIn: Long, val tokensOut: Long, val usdMicro: Long)

    // --- check ---------------------------------------------------------------

    private fun bytes(v: CJSON?): Int? = ((v as? CJSON.Str)?.bytes)?.size

    /**
     * Non-string values fail; zero length passes only when empty is true, which make and check use
     * for q and a alone.
     */
    private fun capped(v: CJSON?, cap: Int, empty: Boolean = false): Boolean {
        val n = bytes(v) ?: return false
        return n <= cap && (empty || n > 0)
    }

    private fun number(v: CJSON?): Boolean {
        val n = v?.integer ?: return false
        // Non-integers and negatives fail, as does anything above this bound, for each usage field
        // and for a cite's at_ms.
        return n in 0..9_007_199_254_740_991L
    }

    /**
     * A message cite needs exactly cid and mid, a cid whose ChatE2EE.cidKind is dm, ch or room,
     * and a mid accepted by ChatE2EE.isHex with 16. A meeting cite needs exactly meeting and
     * at_ms. Either kind must also encode to at most citeMax bytes as a whole.
     */
    fun cite(v: CJSON): Boolean {
        if (!v.isObject) return false
        val keys = v.keys.toSet()
        if ("cid" in keys) {
            val kind = v["cid"]?.text?.let { ChatE2EE.cidKind(it) }
            val mid = v["mid"]?.text
            if (keys != setOf("cid", "mid") || kind == null || kind !in setOf("dm", "ch", "room")
                || mid == null || !ChatE2EE.isHex(mid, 16)
            ) return false
        } else {
            val id = bytes(v["meeting"])
            if (keys != setOf("meeting", "at_ms") || id == null || id <= 0
                || !number(v["at_ms"])
            ) return false
        }
        return v.encoded().size <= citeMax
    }

    /**
     * Both lists hold at most routeListMax entries, and every id or why_not string is non-empty
     * and at most routeIDMax bytes.
     */
    fun route(v: CJSON?): Boolean {
        if (v == null || !v.isObject
            || v.keys.toSet() != setOf("decision_id", "feasible", "chosen", "alternatives")
        ) return false
        if (!capped(v["decision_id"], routeIDMax) || !capped(v["chosen"], routeIDMax)) return false
        val feasible = v["feasible"]?.list ?: return false
        val alternatives = v["alternatives"]?.list ?: return false
        if (feasible.size > routeListMax || alternatives.size > routeListMax) return false
        if (!feasible.all { capped(it, routeIDMax) }) return false
        return alternatives.all {
            it.isObject && it.keys.toSet() == setOf("capability_id", "why_not")
                && capped(it["capability_id"], routeIDMax) && capped(it["why_not"], routeIDMax)
        }
    }

    fun usage(v: CJSON?): Boolean {
        if (v == null || !v.isObject
            || v.keys.toSet() != setOf("tokens_in", "tokens_out", "usd_micro")
        ) return false
        return v.keys.all { number(v[it]) }
    }

    fun check(p: CJSON): Boolean {
        if (!p.isObject) return false
        val keys = p.keys.toSet()
        if (!keys.containsAll(required) || !(required + setOf("trunc", "code")).containsAll(keys)) return false
        if (!capped(p["q"], qMax, empty = true) || !capped(p["a"], aMax, empty = true)) return false
        val trunc = p["trunc"]
        // trunc, when present, must be the literal true; false is rejected rather than treated as
        // absent.
        if (trunc != null && trunc != CJSON.bool(true)) return false
        val cites = p["cites"]?.list ?: return false
        if (cites.size > citesMax || !cites.all { cite(it) }) return false
        val tier = p["tier"]?.text
        val cls = bytes(p["class"])
        val activity = p["activity"]?.text
        val outcome = p["outcome"]?.text
        if (tier == null || tier !in tiers || !capped(p["card"], cardMax) || !capped(p["model"], modelMax)
            || cls == null || cls <= 0 || activity == null || activity !in activities
            || outcome == null || outcome !in outcomes
        ) return false
        // code is present exactly when the outcome is not answered
        if ((outcome == "answered") == (p["code"] != null)) return false
        // A code that is not a string counts as zero bytes here and is rejected along with the
        // empty string.
        if (p["code"] != null && (bytes(p["code"]) ?: 0) == 0) return false
        val rids = p["rids"]?.list ?: return false
        // At most ridsMax entries, each a string accepted by ChatE2EE.isHex with 16.
        if (rids.size > ridsMax || !rids.all { it.text?.let { t -> ChatE2EE.isHex(t, 16) } == true }) return false
        if (!route(p["route"]) || !usage(p["usage"])) return false
        // the whole payload stays within 65535 encoded bytes
        return p.encoded().size <= 65535
    }

    // --- make ----------------------------------------------------------------
    // One size-aware projection: a never exceeds aMax and never splits
    // a scalar.

    private fun utf8Len(u: Int): Int = when {
        u < 0x80 -> 1
        u < 0x800 -> 2
        u < 0x10000 -> 3
        else -> 4
    }

    // Escaped byte width of one scalar in the encoded JSON: named
    // escapes 2, other ASCII controls 6 (backslash-u-0000), everything
    // else its utf-8 width.
    fun escapedWidth(u: Int): Int = when (u) {
        '"'.code, '\\'.code, '\b'.code, '\u000C'.code, '\n'.code, '\r'.code, '\t'.code -> 2
        in 0..0x1F -> 6
        else -> utf8Len(u)
    }

    fun make(
        q: String,
        a: String,
        cites: List<Cite>,
        tier: String,
        card: String,
        model: String,
        cls: String,
        activity: String,
        outcome: String,
        rids: List<String>,
        route: Route,
        usage: Usage,
        code: String = "",
    ): CJSON {
        // linkedMapOf keeps insertion order, and the skeleton below copies the same entries.
        var m = linkedMapOf<String, CJSON>(
            "q" to CJSON.str(q), "a" to CJSON.str(a),
            "cites" to CJSON.array(cites.map { it.json }),
            "tier" to CJSON.str(tier), "card" to CJSON.str(card), "model" to CJSON.str(model),
            "class" to CJSON.str(cls), "activity" to CJSON.str(activity),
            "outcome" to CJSON.str(outcome), "rids" to CJSON.array(rids.map { CJSON.str(it) }),
            "route" to route.json,
            "usage" to CJSON.obj(
                "tokens_in" to CJSON.int(usage.tokensIn),
                "tokens_out" to CJSON.int(usage.tokensOut),
                "usd_micro" to CJSON.int(usage.usdMicro),
            ),
        )
        // An empty code leaves the key out, so callers with an outcome other than answered must
        // pass one, or check throws below.
        if (code.isNotEmpty()) m["code"] = CJSON.str(code)
        fun bounded(): Boolean = ChatE2EE.s(a).size <= aMax
            && CJSON.obj(m).encoded().size <= 65535
        // Truncation starts when the size of ChatE2EE.s(a) exceeds aMax or the whole encoded
        // record exceeds 65535 bytes.
        if (!bounded()) {
            // With a emptied and trunc already present, the skeleton's encoded size is the final
            // record's size minus what a's content adds.
            val skeleton = LinkedHashMap(m).also {
                it["a"] = CJSON.str("")
                it["trunc"] = CJSON.bool(true)
            }
            // escaping inflates: budget the scalars by their escaped width
            // within what the skeleton leaves of the 65535-byte cap, and
            // their utf-8 width within aMax
            var budget = 65535 - CJSON.obj(skeleton).encoded().size
            var used = 0
            val prefix = StringBuilder()
            val points = a.codePoints().iterator()
            while (points.hasNext()) {
                val u = points.nextInt()
                val w = escapedWidth(u)
                // Stopping at the first scalar that does not fit keeps the prefix whole. Example:
                // with budget 3 left, a next scalar of 0x01 needs 6, so the loop ends there.
                if (budget < w) break
                budget -= w
                used += utf8Len(u)
                // used grows before this test, so the scalar that would push the utf-8 total past
                // aMax is left out.
                if (used > aMax) break
                prefix.appendCodePoint(u)
            }
            m["a"] = CJSON.str(prefix.toString())
            m["trunc"] = CJSON.bool(true)
        }
        val record = CJSON.obj(m)
        // If the skeleton alone exceeds 65535 bytes, the budget starts negative and a ends empty,
        // yet the record is still too large, so check fails and this throws. Bad tiers, rids or
        // routes passed in land here too.
        if (!check(record)) throw ChatE2EEError("payload: ai")
        return record
    }
}
