package com.selbelor.meet.chate2ee

/** Workflow approval answering. */
object ChatWorkflowAnswer {
    /** The wire body a typed/clicked answer ships. `t` must equal one of the ask's
     *  `buttons`, otherwise it is not an answer. `m` is empty. */
    fun payload(button: String, ask: ChatAppPayload.WorkflowStatus): CJSON? {
        // Surrounding whitespace is ignored, but the match against a button is otherwise exact and
        // case-sensitive.
        val b = button.trim()
        // Only an ask still in the "ask" state accepts an answer.
        if (ask.state != "ask" || b !in ask.buttons) return null
        return CJSON.obj("t" to CJSON.str(b), "m" to CJSON.array(emptyList()))
    }

    /** The asks already answered or expired. */
    fun closedAsks(statuses: List<ChatAppPayload.WorkflowStatus>): Set<String> =
        statuses.filter { (it.state == "answered" || it.state == "expired") && it.ask.isNotEmpty() }.map { it.ask }.toSet()
}
