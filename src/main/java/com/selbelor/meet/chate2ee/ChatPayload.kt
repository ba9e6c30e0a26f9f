/*
 * Validates chat payloads kind by kind: checkRef decides which ref form a message kind may carry,
 * and validate checks a decrypted payload's exact key set and value types. Both signal failure
 * only by throwing ChatE2EEError and return normally when the input is accepted. validate first
 * requires a JSON object, then uses local helpers for key sets, mentions, previews and the n
 * counter, and hands some nested values to other parsers such as ChatAppPayload, ChatAIRecord,
 * ChatForwardRef and ChatFileDescriptor.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatForwardRef

/** Typed payload helpers: per-kind payload validation enforcing strict key sets and types. */
object ChatPayload {
    const val docRefPrefix = "doc:"

    /** True iff ref is the doc reference form `doc:<doc-uuid-hex>`. */
    fun isDocRef(ref: String): Boolean =
        ref.startsWith(docRefPrefix) && ChatE2EE.isHex(ref.substring(docRefPrefix.length), 16)

    /** Ref policy: reject refs on kinds that must not have one; otherwise require a hex or doc ref. */
    fun checkRef(kind: ChatKind, ref: String) {
        // post, wf and ai must have an empty ref, and the doc kinds need the doc: form. delete
        // accepts either a bare hex ref or a doc ref, and every other kind needs a bare hex ref.
        when (kind) {
            ChatKind.post, ChatKind.wf, ChatKind.ai -> {
                if (ref.isNotEmpty()) throw ChatE2EEError("${kind.rawValue} with a ref")
            }
            ChatKind.doc, ChatKind.docsnap, ChatKind.docaware -> {
                if (!isDocRef(ref)) throw ChatE2EEError("bad ref")
            }
            ChatKind.delete -> {
                if (!ChatE2EE.isHex(ref, 16) && !isDocRef(ref)) throw ChatE2EEError("bad ref")
            }
            else -> if (!ChatE2EE.isHex(ref, 16)) throw ChatE2EEError("bad ref")
        }
    }

    /**
     * Returns null when the value is absent, is not text, fails to decode or decodes to zero
     * bytes, so callers treat an empty blob as missing.
     */
    fun base64(v: CJSON?): ByteArray? = v?.text?.let { s -> ChatE2EE.unb64(s)?.takeIf { it.isNotEmpty() } }

    /** Validate a decrypted payload's strict key set and types. */
    fun validate(p: CJSON, kind: ChatKind) {
        if (!p.isObject) throw ChatE2EEError("payload: not an object")
        val keys = p.keys.toSet()
        fun onlyKeys(required: Set<String>, optional: Set<String> = emptySet()) {
            // For example, with required {t,m} and optional {p}, the keys {t,m,p} pass. {t,m,x}
            // fails because x is in neither set, and {t} fails because m is missing.
            if (!keys.containsAll(required) || !(required + optional).containsAll(keys))
                throw ChatE2EEError("payload: keys")
        }
        fun validMentions(p: CJSON) {
            // The mentions list is required even when it is empty, and each entry must be a
            // principal string.
            val m = p["m"]?.list ?: throw ChatE2EEError("payload: mentions")
            for (x in m) {
                val s = x.text ?: throw ChatE2EEError("payload: mentions")
                if (!ChatE2EE.validPrincipal(s)) throw ChatE2EEError("payload: mentions")
            }
        }
        fun validPreview(p: CJSON) {
            // The preview is optional, but when present it must be an object whose values are all
            // text.
            val pr = p["p"] ?: return
            if (!pr.isObject) throw ChatE2EEError("payload: preview")
            for (k in pr.keys) {
                if (pr[k]?.text == null) throw ChatE2EEError("payload: preview")
            }
        }
        // Returns the counter so that delete can compare it with 1.
        fun validN(p: CJSON): Long = p["n"]?.counter ?: throw ChatE2EEError("payload: n")
        when (kind) {
            ChatKind.post -> {
                onlyKeys(setOf("t", "m"), setOf("p", "f", "poll", "fw", "mf", "cmd", "used_by", "wfs"))
                if (p["t"]?.text == null) throw ChatE2EEError("payload: t")
                validMentions(p)
                validPreview(p)
                p["mf"]?.let { if (ChatAppPayload.MentionForward.from(it) == null) throw ChatE2EEError("payload: mf") }
                p["cmd"]?.let {
                    // A command is accepted only on a bare post: exactly t, m and cmd, with t
                    // empty text and m an empty list.
                    val okCmd = ChatAppPayload.Command.from(it) != null && keys == setOf("t", "m", "cmd")
                        && p["t"]?.text == "" && p["m"]?.list?.isEmpty() == true
                    if (!okCmd) throw ChatE2EEError("payload: cmd")
                }
                p["used_by"]?.let {
                    val u = it.text
                    // used_by must be a principal string that ChatMemberKind classifies as a
                    // person.
                    if (u == null || !ChatE2EE.validPrincipal(u) || ChatMemberKind.of(u) != ChatMemberKind.person)
                        throw ChatE2EEError("payload: used_by")
                }
                p["wfs"]?.let { if (ChatAppPayload.WorkflowStatus.from(it) == null) throw ChatE2EEError("payload: wfs") }
                p["fw"]?.let { if (ChatForwardRef.sealed(it) == null) throw ChatE2EEError("payload: fw") }
                p["f"]?.let { fv ->
                    val files = fv.list ?: throw ChatE2EEError("payload: f")
                    for (o in files) ChatFileDescriptor.from(o)
                }
                p["poll"]?.let { pv ->
                    val pk = pv.keys.toSet()
                    val poll = pv
                    val opts = pv["options"]?.list
                    // A poll needs exactly question, options and multiple, a text question, a
                    // boolean multiple, and at least one option. Each option must have exactly a
                    // text id and a text text.
                    val ok = poll.isObject && pk == setOf("question", "options", "multiple") &&
                        poll["question"]?.text != null && poll["multiple"]?.boolean != null &&
                        opts != null && opts.isNotEmpty() && opts.all { o ->
                            o.keys.toSet() == setOf("id", "text") && o["id"]?.text != null && o["text"]?.text != null
                        }
                    if (!ok) throw ChatE2EEError("payload: poll")
                    // ok already required opts to be non-null. Duplicate option ids are rejected
                    // after the shape check.
                    val ids = opts!!.mapNotNull { o -> o["id"]?.text }
                    if (ids.toSet().size != ids.size) throw ChatE2EEError("payload: poll ids")
                }
            }
            ChatKind.wf -> {
                if (!ChatAppPayload.workflowOK(p)) throw ChatE2EEError("payload: wf")
            }
            ChatKind.ai -> {
                if (!ChatAIRecord.check(p)) throw ChatE2EEError("payload: ai")
            }
            ChatKind.doc -> {
                // u must decode to non-empty bytes and g must be a counter. The optional new
                // object may carry only type, and type must be canvas or list.
                onlyKeys(setOf("u", "g"), setOf("new"))
                if (base64(p["u"]) == null) throw ChatE2EEError("payload: u")
                if (p["g"]?.counter == null) throw ChatE2EEError("payload: g")
                p["new"]?.let { nv ->
                    val ok = nv.keys.toSet() == setOf("type") && nv["type"]?.text in listOf("canvas", "list")
                    if (!ok) throw ChatE2EEError("payload: new")
                }
            }
            ChatKind.docsnap -> {
                onlyKeys(setOf("sv", "upto"), setOf("u", "f"))
                // Exactly one of u or f must be present: the null states are equal both when both
                // are given and when neither is.
                if ((p["u"] == null) == (p["f"] == null)) throw ChatE2EEError("payload: u or f")
                if (p["u"] != null && base64(p["u"]) == null) throw ChatE2EEError("payload: u")
                p["f"]?.let { ChatFileDescriptor.from(it) }
                if (base64(p["sv"]) == null) throw ChatE2EEError("payload: sv")
                val upto = p["upto"]?.list ?: throw ChatE2EEError("payload: upto")
                fun valid(o: CJSON): Boolean {
                    val a = o.list ?: return false
                    // Each upto entry must be a three-element array: a hex string checked with
                    // isHex(…, 8), then two counters.
                    val b = if (a.size == 3) (a[0].text ?: return false) else return false
                    if (!ChatE2EE.isHex(b, 8)) return false
                    return a[1].counter != null && a[2].counter != null
                }
                if (!upto.all(::valid)) throw ChatE2EEError("payload: upto")
                // The first elements act as device names, and repeating a name rejects the whole
                // snapshot.
                val names = upto.mapNotNull { it.list?.getOrNull(0)?.text }
                if (names.toSet().size != names.size)
                    throw ChatE2EEError("payload: upto names a device twice")
            }
            ChatKind.docaware -> {
                // The a and h anchors must both decode to non-empty bytes.
                onlyKeys(setOf("a", "h", "n"))
                if (base64(p["a"]) == null || base64(p["h"]) == null) throw ChatE2EEError("payload: anchor")
                validN(p)
            }
            ChatKind.edit -> {
                onlyKeys(setOf("t", "m", "n"), setOf("p"))
                if (p["t"]?.text == null) throw ChatE2EEError("payload: t")
                validMentions(p); validPreview(p); validN(p)
            }
            // A delete must carry exactly n, and n must be 1.
            ChatKind.delete -> { onlyKeys(setOf("n")); if (validN(p) != 1L) throw ChatE2EEError("payload: n") }
            ChatKind.react -> {
                onlyKeys(setOf("emoji", "on", "n"))
                // A missing emoji counts as empty and is rejected, and on must be a boolean.
                if ((p["emoji"]?.text ?: "").isEmpty() || p["on"]?.boolean == null) throw ChatE2EEError("payload: react")
                validN(p)
            }
            ChatKind.vote -> {
                onlyKeys(setOf("options", "n"))
                val opts = p["options"]?.list ?: throw ChatE2EEError("payload: options")
                // Every option must be text, but an empty options list still passes.
                if (!opts.all { it.text != null }) throw ChatE2EEError("payload: options")
                validN(p)
            }
            ChatKind.close -> { onlyKeys(setOf("n")); validN(p) }
            // A pin takes exactly on and n, where on is a boolean.
            ChatKind.pin -> { onlyKeys(setOf("on", "n")); if (p["on"]?.boolean == null) throw ChatE2EEError("payload: on"); validN(p) }
        }
    }
}
