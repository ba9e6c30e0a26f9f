/*
 * Checks and builds the JSON payloads for commands, mention forwards, workflow definitions and
 * workflow status messages. Each payload class has a from(CJSON) that returns null unless the
 * object has exactly the expected keys with well-formed values. Its json getter writes the same
 * key set back out. workflowOK only accepts or rejects a workflow request and builds no object.
 * WorkflowStatus.from parses a status, and line turns it into a sentence, resolving person ids
 * through a function the caller supplies.
 */
package com.selbelor.meet.chate2ee

object ChatAppPayload {
    /**
     * Allowed trigger types. workflowOK rejects any other value.
     */
    val workflowTriggers = setOf("words", "join", "schedule", "webhook")
    /**
     * Allowed step types, checked for each step in workflowOK.
     */
    val workflowSteps = setOf("post", "dm", "ask", "webhook")
    /**
     * States WorkflowStatus.from accepts. line words some of them and gives a generic text for the
     * rest, including "ask".
     */
    val workflowStates = setOf("refused", "active", "stopped", "ask", "answered", "expired")

    data class Command(val name: String, val args: String, val conv: String) {
        // Uses the same three keys from requires, so from(command.json) returns an equal Command
        // for any valid command.
        val json: CJSON get() =
            CJSON.obj(
                "name" to CJSON.str(name),
                "args" to CJSON.str(args),
                "conv" to CJSON.str(conv),
            )

        companion object {
            // Counted in code points, so 4000 emoji pass even though they take 8000 UTF-16 units.
            const val argsMax = 4000

            fun from(v: CJSON): Command? {
                // Any extra or missing key rejects the payload. Key order does not matter.
                if (v.keys.toSet() != setOf("name", "args", "conv")) return null
                val name = v.get("name")?.text?.takeIf(OrgPolicyRules::isName) ?: return null
                val args = v.get("args")?.text?.takeIf { it.scalars() <= argsMax } ?: return null
                // A null kind, for an unrecognised id, fails the set check.
                val conv = v.get("conv")?.text?.takeIf { ChatE2EE.cidKind(it) in setOf("ch", "dm") } ?: return null
                return Command(name, args, conv)
            }
        }
    }

    data class MentionForward(val conv: String, val ref: String, val thread: String) {
        val json: CJSON get() =
            CJSON.obj(
                "conv" to CJSON.str(conv),
                "ref" to CJSON.str(ref),
                "th" to CJSON.str(thread),
            )

        companion object {
            fun from(v: CJSON): MentionForward? {
                if (v.keys.toSet() != setOf("conv", "ref", "th")) return null
                // Unlike Command, only channel ids are accepted here.
                val conv = v.get("conv")?.text?.takeIf { ChatE2EE.cidKind(it) == "ch" } ?: return null
                val ref = v.get("ref")?.text?.takeIf { ChatE2EE.isHex(it, 16) } ?: return null
                // An empty thread is allowed. Otherwise it must pass the same hex check as ref.
                val thread = v.get("th")?.text?.takeIf { it.isEmpty() || ChatE2EE.isHex(it, 16) } ?: return null
                return MentionForward(conv, ref, thread)
            }
        }
    }

    /**
     * The op, id and n checks apply to both ops. Delete then needs exactly those three keys, and
     * set needs all seven. The isObject test sits inside the id check.
     */
    fun workflowOK(p: CJSON): Boolean {
        val op = p.get("op")?.text ?: return false
        p.get("id")?.text?.takeIf { p.isObject && ChatE2EE.isHex(it, 16) } ?: return false
        // n only has to read as a counter. Its value is not checked.
        p.get("n")?.counter ?: return false
        val keys = p.keys.toSet()
        if (op == "delete") return keys == setOf("op", "id", "n")
        if (op != "set" || keys != setOf("op", "id", "n", "name", "convs", "trigger", "steps")) return false
        // The name must be 1 to 100 code points long.
        p.get("name")?.text?.scalars()?.takeIf { it in 1..100 } ?: return false
        val convs = p.get("convs")?.list ?: return false
        if (convs.isEmpty()) return false
        // mapNotNull drops non-text items, and the size comparison below catches them. For
        // example, ["a", 5] yields one entry against two, so it is rejected.
        val convSet = convs.mapNotNull { it.text }
        // Every conversation must be a distinct channel id.
        if (convSet.size != convs.size || convSet.toSet().size != convSet.size || convSet.any { cidKind(it) != "ch" }) return false
        val trigger = p.get("trigger") ?: return false
        val triggerType = trigger.get("type")?.text ?: return false
        val triggerConv = trigger.get("conv")?.text ?: return false
        // The trigger's conversation must be one of the workflow's own conversations.
        if (!trigger.isObject || triggerType !in workflowTriggers || triggerConv !in convSet) return false
        val steps = p.get("steps")?.list ?: return false
        if (steps.size !in 1..20) return false
        return steps.all {
            val type = it.get("type")?.text ?: return@all false
            val conv = it.get("conv")
            // A step's conv is optional, but when present it must be text naming a conversation in
            // convSet.
            it.isObject && type in workflowSteps && (conv == null || conv.text?.let { c -> c in convSet } == true)
        }
    }

    // Length in Unicode code points rather than UTF-16 units.
    private fun String.scalars(): Int = codePointCount(0, length)

    /**
     * Delegates to ChatE2EE. workflowOK uses it to require channel ids.
     */
    fun cidKind(cid: String): String? = ChatE2EE.cidKind(cid)

    data class WorkflowStatus(
        val id: String,
        val n: Long,
        val state: String,
        val name: String,
        val by: String,
        val summary: String,
        val reason: String,
        val dest: List<String>,
        val ask: String,
        val buttons: List<String>,
        val answer: String,
    ) {
        // personName is called only when by is non-empty. Otherwise "Someone" or no name is shown.
        fun line(personName: (String) -> String): String =
            when (state) {
                "refused" -> "Workflow '$name' was not saved: $reason"
                "active" -> {
                    val who = if (by.isEmpty()) "Someone" else personName(by)
                    if (summary.isEmpty()) "$who added the workflow '$name'."
                    else "$who added the workflow '$name': $summary"
                }
                "stopped" -> {
                    val who = if (by.isEmpty()) "" else " by ${personName(by)}"
                    // A stopped status shows reason and falls back to summary when reason is
                    // empty.
                    val why = reason.ifEmpty { summary }
                    if (why.isEmpty()) "The workflow '$name'$who stopped."
                    else "The workflow '$name'$who stopped: $why"
                }
                "expired" -> if (name.isEmpty()) "No answer came in time. The workflow stopped here."
                    else "No answer came in time. The workflow '$name' stopped here."
                "answered" -> "${if (by.isEmpty()) "Someone" else personName(by)} answered: $answer"
                else -> if (name.isEmpty()) "Workflow update" else "Workflow '$name'"
            }

        companion object {
            fun from(v: CJSON): WorkflowStatus? {
                if (!v.isObject) return null
                val id = v.get("id")?.text?.takeIf { ChatE2EE.isHex(it, 16) } ?: return null
                val n = v.get("n")?.counter ?: return null
                val state = v.get("state")?.text?.takeIf { it in workflowStates } ?: return null
                // Missing text fields default to empty; present non-text fields reject the status.
                val texts = listOf("name", "by", "summary", "reason", "ask", "answer").associateWith {
                    // associateWith is inline, so this return null exits from() entirely when a
                    // field is present but not text.
                    v.get(it)?.let { field -> field.text ?: return null } ?: ""
                }
                // dest is optional. If present it must be a list of texts, and an empty list is
                // allowed.
                val dest = v.get("dest")?.let { field ->
                    (field.list ?: return null).map { it.text ?: return null }
                }.orEmpty()
                val buttons = v.get("buttons")?.let { field ->
                    val list = field.list?.takeIf { it.size in 1..5 } ?: return null
                    list.map { it.text?.takeIf(String::isNotEmpty) ?: return null }
                }.orEmpty()
                val ask = texts["ask"].orEmpty()
                // ask may be empty. Otherwise it must pass the same hex check as id.
                if (ask.isNotEmpty() && !ChatE2EE.isHex(ask, 16)) return null
                return WorkflowStatus(
                    id = id,
                    n = n,
                    state = state,
                    name = texts["name"].orEmpty(),
                    by = texts["by"].orEmpty(),
                    summary = texts["summary"].orEmpty(),
                    reason = texts["reason"].orEmpty(),
                    dest = dest,
                    ask = ask,
                    buttons = buttons,
                    answer = texts["answer"].orEmpty(),
                )
            }
        }
    }
}
