package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for collaborative docs: list, history, post, presence, delete.
 *
 * Every request names its conversation by scope:"dm" with, or scope:"channel" channel, and the doc by its 32-hex id.
 * - GET /v1/docs/list: {docs:[{doc, by (its first poster), updated (ms)}]}, latest first.
 * - GET /v1/docs/history?doc&after&limit: {rows:[{seq, from, doc, ts (ms), id, kind, body} or {… enc}], more}.
 * - POST /v1/docs/post {doc, id, kind:"doc"|"docsnap", body} or {doc, id, enc}: keeps the row and answers {id, seq};
 *   an id already kept is refused with 409 "a message with that id is already kept".
 * - POST /v1/docs/aware {doc, id, body|enc}: passed on as a doc_aware event, kept nowhere.
 * - POST /v1/docs/delete {doc, id}: its author forgets the doc; doc_deleted goes to the others.
 * Posts reach the conversation's other members (and the poster's other devices) as a doc_update event, which makes
 * their open doc reload. Channel members are not known here, so channel docs tell only the poster's own devices.
 */
internal class DocsRelay(private val relay: StandInRelay) : RelayPart {
    private class Doc(val by: String) { val rows = ArrayList<Map<String, Any?>>(); var updated = 0L }

    private val lock = Any()
    /** conversation → doc → its rows. */
    private val docs = HashMap<String, LinkedHashMap<String, Doc>>()
    private val ids = HashSet<String>()

    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        "GET /v1/docs/list" -> list(call)
        "GET /v1/docs/history" -> history(call)
        "POST /v1/docs/post" -> post(call)
        "POST /v1/docs/aware" -> aware(call)
        "POST /v1/docs/delete" -> delete(call)
        else -> null
    }

    /** The conversation's key (the same from both sides of a DM) and its fields as the other side names it. */
    private fun where(call: RelayCall, f: Map<String, Any?>): String = when (f["scope"]) {
        "dm" -> (f["with"] as? String)?.takeIf { it.isNotEmpty() }?.let { "dm:" + listOf(call.principal, it).sorted().joinToString("|") }
            ?: relay.refuse(400, "with is missing.")
        "channel" -> (f["channel"] as? String)?.takeIf { it.isNotEmpty() }?.let { "channel:$it" }
            ?: relay.refuse(400, "channel is missing.")
        else -> relay.refuse(400, "scope must be dm or channel.")
    }

    private fun docID(f: Map<String, Any?>): String =
        (f["doc"] as? String)?.takeIf { it.length == 32 && it.all { c -> c in "0123456789abcdef" } }
            ?: relay.refuse(400, "doc is not valid.")

    /** Queues [event] for everyone in the conversation but the sender's own device. */
    private fun tell(call: RelayCall, f: Map<String, Any?>, event: Map<String, Any?>) {
        val scope = if (f["scope"] == "dm") mapOf("scope" to "dm") else mapOf("scope" to "channel", "channel" to f["channel"])
        val with = f["with"] as? String
        relay.sendTo(call.principal, event + scope + (if (with != null) mapOf("with" to with) else emptyMap()), exceptDevice = call.device)
        if (with != null && with != call.principal) relay.sendTo(with, event + scope + mapOf("with" to call.principal))
    }

    private fun list(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val conv = docs[where(call, call.query)] ?: return mapOf("docs" to emptyList<Any>())
        mapOf("docs" to conv.entries.sortedByDescending { it.value.updated }
            .map { (id, d) -> mapOf("doc" to id, "by" to d.by, "updated" to d.updated) })
    }

    private fun history(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val d = docs[where(call, call.query)]?.get(docID(call.query)) ?: relay.refuse(404, "No such doc.")
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        val rows = d.rows.filter { (it["seq"] as Long) > after }
        mapOf("rows" to rows.take(limit), "more" to (rows.size > limit))
    }

    private fun post(call: RelayCall): Map<String, Any?> {
        val f = call.body
        val row = synchronized(lock) {
            val conv = docs.getOrPut(where(call, f)) { LinkedHashMap() }
            val doc = docID(f)
            val id = (f["id"] as? String)?.takeIf { it.isNotEmpty() } ?: relay.refuse(400, "id is missing.")
            if (id in ids) relay.refuse(409, "a message with that id is already kept")
            val content = if (f["enc"] != null) mapOf("enc" to f["enc"]) else {
                val kind = (f["kind"] as? String)?.takeIf { it == "doc" || it == "docsnap" } ?: relay.refuse(400, "kind must be doc or docsnap.")
                mapOf("kind" to kind, "body" to (f["body"] as? Map<*, *> ?: relay.refuse(400, "body is missing.")))
            }
            val d = conv.getOrPut(doc) { Doc(call.principal) }
            ids += id
            d.updated = System.currentTimeMillis()
            val r = mapOf("seq" to d.rows.size + 1L, "from" to call.principal, "doc" to doc, "ts" to d.updated, "id" to id) + content
            d.rows += r
            r
        }
        tell(call, f, mapOf("type" to "doc_update", "doc" to row["doc"], "from" to call.principal, "seq" to row["seq"]))
        return mapOf("id" to row["id"], "seq" to row["seq"])
    }

    private fun aware(call: RelayCall): Map<String, Any?> {
        val f = call.body
        val doc = synchronized(lock) { where(call, f); docID(f) }
        val content = if (f["enc"] != null) mapOf("enc" to f["enc"])
            else mapOf("body" to (f["body"] as? Map<*, *> ?: relay.refuse(400, "body is missing.")))
        tell(call, f, mapOf("type" to "doc_aware", "doc" to doc, "from" to call.principal) + content)
        return mapOf("ok" to true)
    }

    private fun delete(call: RelayCall): Map<String, Any?> {
        val f = call.body
        val doc = synchronized(lock) {
            val conv = docs[where(call, f)]
            val doc = docID(f)
            val d = conv?.get(doc) ?: relay.refuse(404, "No such doc.")
            if (d.by != call.principal) relay.refuse(403, "Only its author can delete this doc.")
            conv.remove(doc)
            doc
        }
        tell(call, f, mapOf("type" to "doc_deleted", "doc" to doc))
        return mapOf("ok" to true)
    }
}
