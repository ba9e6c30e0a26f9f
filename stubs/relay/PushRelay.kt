package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for push registration and the sealed pushes the app's messaging service receives.
 */
internal class PushRelay(private val relay: StandInRelay) : RelayPart {
    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        else -> null
    }
}
