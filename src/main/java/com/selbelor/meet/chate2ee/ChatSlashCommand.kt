package com.selbelor.meet.chate2ee

/** Slash-invocation: `/name args…` resolves against the commands of the
 *  conversation's apps. */
object ChatSlashCommand {
    data class Choice(val app: ChatConversationApp, val command: OrgPolicyCommand) {
        val trigger: String get() = "/${command.name}"
    }

    /** Pickable commands for a prefix: after `/` it is the command-name query; once a
     *  space follows, the picker only stays open when the token names a known command. */
    fun choices(apps: List<ChatConversationApp>, typed: String): List<Choice> {
        // Only "/" with nothing after gives an empty query, which lists every command of every
        // app.
        if (!typed.startsWith("/")) return emptyList()
        val stripped = typed.substring(1)
        val query = stripped.substringBefore(' ').lowercase()
        if (' ' in stripped) {
            // Once a space is typed, the picker stays open only when the first word exactly equals
            // a command name. The prefix filter below then still lists that command and any longer
            // names that start with it.
            val complete = apps.any { app -> app.app.commands.any { it.name == query } }
            if (!complete) return emptyList()   // args are free text; the picker has nothing to say
        }
        val out = mutableListOf<Choice>()
        // Apps are visited in name order, the same order parse uses, so the listing matches which
        // app would handle the command.
        for (app in apps.sortedBy { it.app.name }) {
            for (cmd in app.app.commands) {
                if (query.isNotEmpty() && !cmd.name.startsWith(query)) continue
                out.add(Choice(app, cmd))
            }
        }
        return out
    }

    /** `/name args…` names the command verbatim. Any other first word is plain text —
     *  a message starting with `/` that is not a known command of an app is not
     *  an invocation. */
    fun parse(text: String, apps: List<ChatConversationApp>, conv: String): Pair<ChatConversationApp, ChatAppPayload.Command>? {
        val source = text.trim()
        if (!source.startsWith("/")) return null
        val body = source.substring(1)
        // The name ends at the first space or newline, so "/run\nx" gives the word "run" and the
        // arguments "x".
        val word = body.takeWhile { it != ' ' && it != '\n' }
        val rest = body.substring(word.length)
        val args = rest.trim()
        // The command name must be valid and the arguments at most 4000 code points.
        if (!(OrgPolicyRules.isName(word) && args.codePointCount(0, args.length) <= 4000)) return null
        // When two apps share a command name, the app whose name sorts first wins.
        for (app in apps.sortedBy { it.app.name }) {
            for (cmd in app.app.commands) {
                if (cmd.name == word) return app to ChatAppPayload.Command(word, args, conv)
            }
        }
        return null
    }

    /** The wire body a slash submit ships: empty user text, empty `m` and the command frame. */
    fun payload(cmd: ChatAppPayload.Command): CJSON = CJSON.obj(
        "t" to CJSON.str(""),
        "m" to CJSON.array(emptyList()),
        "cmd" to cmd.json,
    )
}
