package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for end-to-end encrypted chat: device keys, member logs, sealed history, the CRL, the organization's policy and AI map.
 */
internal class E2EERelay(private val relay: StandInRelay) : RelayPart {
    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        else -> null
    }
}
