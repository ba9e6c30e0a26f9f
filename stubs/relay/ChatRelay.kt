package stubs.relay

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for chat: DMs, channels, history, edits, reactions, files, emoji, prefs, meetings, polls.
 */
internal class ChatRelay(private val relay: StandInRelay) : RelayPart {
    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        else -> null
    }
}
