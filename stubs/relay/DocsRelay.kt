package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for collaborative docs: list, history, post, presence, delete.
 */
internal class DocsRelay(private val relay: StandInRelay) : RelayPart {
    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        else -> null
    }
}
