package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): how one part of the app's relay API — chat, end-to-end
 * keys, calls, docs, pushes — plugs into StandInRelay, each part in a file of its own beside it.
 */

/** One part of the relay's API. */
fun interface RelayPart {
    /** The answer to [call], or null when its path is not this part's. */
    fun answer(call: RelayCall): Map<String, Any?>?
}

/** A request from an enrolled device, as a part sees it: [principal] and [device] come from its certificate. */
class RelayCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: Map<String, Any?>,
    val principal: String,
    val device: String,
    /** The bytes of a raw (application/octet-stream) request body; empty for a JSON one. */
    val raw: ByteArray = ByteArray(0),
) {
    /** "METHOD /path", for matching. */
    val route: String get() = "$method $path"
}

/** Records [principal]'s [choices] on [poll] (none takes their vote back) and counts each option's votes again; a choice
 *  that is not the poll's is refused. ChatRelay's conversation polls and CallRelay's room polls vote alike. */
@Suppress("UNCHECKED_CAST")
internal fun StandInRelay.vote(poll: MutableMap<String, Any?>, principal: String, choices: List<String>) {
    val ids = (poll["options"] as List<Map<String, Any?>>).map { it["id"] }
    if (choices.any { it !in ids } || (choices.size > 1 && poll["multiple"] != true)) refuse(400, "That is not a choice of this poll.")
    val voters = (poll["voters"] as Map<String, Any?>) - principal
    poll["voters"] = if (choices.isEmpty()) voters else voters + (principal to choices)
    poll["options"] = (poll["options"] as List<Map<String, Any?>>).map { o ->
        o + ("votes" to (poll["voters"] as Map<String, Any?>).values.count { o["id"] in (it as? List<*>).orEmpty() }.toLong())
    }
}
