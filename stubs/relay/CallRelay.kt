package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for calls: join, leave, room events, signalling, lobby, stage, captions, reactions, attendance.
 */
internal class CallRelay(private val relay: StandInRelay) : RelayPart {
    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        else -> null
    }
}
