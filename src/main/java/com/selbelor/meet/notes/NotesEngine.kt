/*
 * Turns a meeting record into notes, or into an answer to one question, using the on-device model.
 * Both makeNotes and ask first refresh availability. Then, for each budget in a fixed list of
 * shrinking character budgets, they build a transcript with transcript(). When
 * OrgAIAssistant.shared exists and is covered, they also ask it for a decision and log every
 * outcome through meetingRecord. Each request stops at the first success or at the first failure
 * that is not a too-long refusal. transcript() merges lines into speaker turns, keeps the newest
 * turns that fit, and puts a header describing the meeting in front of them. Callers read
 * availability as a StateFlow, which refresh() updates in the background and refreshNow() updates
 * before each request.
 */
package com.selbelor.meet.notes

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Meeting notes and questions about a meeting, answered by the on-device
 * model from a transcript that is cut down to fit its input limit.
 */
class NotesEngine(
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    /** Whether the on-device model can run, and why not if it can't. */
    val availability: StateFlow<NotesAvailability>
    /**
     * Starts as Unavailable, so collectors see a not-ready state until the first check() finishes.
     */
    private val _availability = MutableStateFlow<NotesAvailability>(
        NotesAvailability.Unavailable(
            "Gemini Nano is still getting ready (the model may be downloading). Try again later."
        )
    )

    init {
        // Property initializers run before init, so _availability already exists here; refresh()
        // then starts the first check right away.
        availability = _availability.asStateFlow()
        refresh()
    }

    /** Re-check whether the on-device model can run on this phone. */
    fun refresh() {
        // The result lands later on the scope, so code that needs the current value must use
        // refreshNow instead.
        scope.launch { _availability.value = check() }
    }

    /**
     * Suspends until check() returns, so the availability read on the caller's next line is fresh.
     */
    private suspend fun refreshNow() {
        _availability.value = check()
    }

    /**
     * Notes for one meeting, made by the on-device model. Smaller transcript
     * budgets are tried while the model reports the input as too long.
     */
    @Throws(NotesFailure::class)
    suspend fun makeNotes(record: MeetingRecord): MeetingRecord.Notes {
        // An empty record fails here, before any model check or assistant call.
        if (record.lines.isEmpty()) throw NotesFailure(
            "Nothing was said or written in this meeting, so there is nothing to make notes from."
        )
        refreshNow()
        if (!availability.value.isAvailable) throw NotesFailure(availability.value.reason)
        // Null when there is no shared assistant or it is not covered; then no decisions are asked
        // and nothing is recorded.
        val org = OrgAIAssistant.shared?.takeIf { it.covered }
        var lastFailure: Exception = NotesFailure("The meeting is too long for the on-device model.")
        // Holds the decline for the latest budget tried and is reset when a budget is allowed, so
        // a refusal is reported only if the final budget was declined.
        var needed: OrgAIAssistant.Decision? = null
        var usedText = ""
        for (budget in notesBudgets) {
            val transcript = transcript(record, budget)
            usedText = transcript.text
            if (org != null) {
                // The decision is asked per transcript text, so a smaller transcript may be
                // allowed after a larger one was declined.
                val decision = org.meetingDecision("notes", transcript.text)
                if (!decision.run) {
                    // Declined for this transcript: remember why and try the
                    // next, smaller budget.
                    needed = decision
                    continue
                }
                needed = null
            }
            try {
                // linesLeftOut comes from the transcript's omitted count, replacing whatever the
                // model's result carried.
                val notes = OnDeviceModel.notes(transcript.text)
                    .copy(linesLeftOut = transcript.leftOut)
                org?.meetingRecord("notes", "", notes.summary, transcript.text, "answered")
                return notes
            } catch (e: Exception) {
                lastFailure = e
            }
            // A too-long refusal shrinks the next attempt; anything else is final.
            if (!OnDeviceModel.isTooLong(lastFailure)) {
                org?.meetingRecord("notes", "", "", transcript.text, "failed", "health")
                throw NotesFailure(OnDeviceModel.words(lastFailure))
            }
        }
        val used = org
        // needed is a var, so it is copied into a val to let the null check smart-cast.
        val refused = needed
        // Reached only after every budget was either declined or refused as too long. With an
        // assistant, a final decline is logged as "refused" with its code, and anything else as a
        // "context" failure.
        if (used != null) {
            if (refused != null) {
                used.meetingRecord("notes", "", "", usedText, "refused", refused.code)
                throw NotesFailure(refused.sentence)
            }
            used.meetingRecord("notes", "", "", usedText, "failed", "context")
        }
        throw NotesFailure(OnDeviceModel.words(lastFailure))
    }

    /**
     * One question about the meeting, answered by the on-device model from
     * the transcript and the last two earlier questions and answers.
     */
    @Throws(NotesFailure::class)
    suspend fun ask(
        question: String,
        record: MeetingRecord,
        earlier: List<MeetingRecord.Asked> = emptyList(),
    ): String {
        // Blank or whitespace-only questions are rejected before anything else is checked.
        val q = question.trim()
        if (q.isEmpty()) throw NotesFailure("Type a question first.")
        // Unlike makeNotes, an empty record gives an answer string instead of throwing.
        if (record.lines.isEmpty()) return "Nothing has been said or written in this meeting yet, so the transcript does not say."
        refreshNow()
        if (!availability.value.isAvailable) throw NotesFailure(availability.value.reason)
        val org = OrgAIAssistant.shared?.takeIf { it.covered }
        var lastFailure: Exception = NotesFailure("The meeting is too long for the on-device model.")
        var needed: OrgAIAssistant.Decision? = null
        var usedPrompt = ""
        // The budget covers only the transcript part; the earlier questions and the question
        // itself come on top, so a prompt can be longer than its budget.
        for (budget in askBudgets) {
            val transcript = transcript(record, budget)
            val prompt = buildString {
                append(transcript.text).append("\n\n")
                // Only the two most recent exchanges are included, or fewer if there are fewer.
                val recent = earlier.takeLast(2)
                if (recent.isNotEmpty()) {
                    append("Earlier questions and answers:\n")
                    recent.forEach { append("Q: ${it.question}\nA: ${it.answer}\n") }
                    append("\n")
                }
                append("Question: $q")
            }
            usedPrompt = prompt
            if (org != null) {
                // The decision covers the whole prompt, including the earlier exchanges and the
                // question.
                val decision = org.meetingDecision("search", prompt)
                if (!decision.run) {
                    // Declined for this prompt: remember why and try the
                    // next, smaller budget.
                    needed = decision
                    continue
                }
                needed = null
            }
            try {
                val answer = OnDeviceModel.answer(prompt)
                org?.meetingRecord("search", q, answer, prompt, "answered")
                return answer
            } catch (e: Exception) {
                lastFailure = e
            }
            // A too-long refusal shrinks the next attempt; anything else is final.
            if (!OnDeviceModel.isTooLong(lastFailure)) {
                org?.meetingRecord("search", q, "", prompt, "failed", "health")
                throw NotesFailure(OnDeviceModel.words(lastFailure))
            }
        }
        val used = org
        val refused = needed
        if (used != null) {
            if (refused != null) {
                used.meetingRecord("search", q, "", usedPrompt, "refused", refused.code)
                throw NotesFailure(refused.sentence)
            }
            used.meetingRecord("search", q, "", usedPrompt, "failed", "context")
        }
        throw NotesFailure(OnDeviceModel.words(lastFailure))
    }

    /** What one meeting hands to the model, and how many lines were left out. */
    data class Transcript(val text: String, val leftOut: Int)

    companion object {
        /**
         * Built on first access, and building it starts an availability check on the main
         * dispatcher.
         */
        val shared: NotesEngine by lazy { NotesEngine() }

        suspend fun check(): NotesAvailability = OnDeviceModel.availability()

        /**
         * last, text and count change while later lines are merged into the turn.
         */
        private class Turn(
            val start: Instant,
            var last: Instant,
            val speaker: String,
            val kind: String,
            var text: String,
            var count: Int,
        )

        // Transcript sizes in characters, tried from largest to smallest.
        private val notesBudgets = listOf(8000, 4000, 2000)
        private val askBudgets = listOf(9000, 4500, 2200)

        fun transcript(r: MeetingRecord, budget: Int): Transcript {
            // Consecutive lines of one speaker and kind less than a minute
            // apart are joined into one turn; room lines are never joined.
            val turns = mutableListOf<Turn>()
            // sortedBy is stable, so lines with the same time keep their recorded order.
            for (line in r.lines.sortedBy { it.at }) {
                val last = turns.lastOrNull()
                if (last != null &&
                    line.kind != "room" &&
                    last.speaker == line.speaker &&
                    last.kind == line.kind &&
                    Duration.between(last.last, line.at).toMillis() < 60000
                ) {
                    last.text += " " + line.text
                    last.last = line.at
                    last.count += 1
                } else {
                    turns.add(Turn(line.at, line.at, line.speaker, line.kind, line.text, 1))
                }
            }

            // Keep the newest turns that fit in the budget.
            val lines = mutableListOf<String>()
            var used = 0
            var omitted = 0
            // Walks from newest to oldest so that the newest turns claim the budget first.
            for (i in turns.indices.reversed()) {
                val t = turns[i]
                val line = "[" + MeetingRecord.clock(t.start) + "] " + t.speaker +
                    (if (t.kind == "chat") " (chat)" else "") + ": " + t.text
                // Counted in code points, plus one for the newline that joins the lines. The
                // header is not counted against the budget.
                val length = line.codePointCount(0, line.length) + 1
                // Example with budget 2000: a newest turn of 1200 code points uses 1201. A next
                // turn of 900 needs 901, and 1201 + 901 = 2102 > 2000, so the walk stops there.
                if (used + length > budget) {
                    // If the newest turn alone overflows, only its last budget code points are
                    // kept behind "...". It is partly shown, so only the turns before it count as
                    // omitted.
                    if (lines.isEmpty()) {
                        // Even the newest turn is too long: keep its ending.
                        lines.add("..." + line.suffix(budget))
                        omitted = turns.subList(0, i).sumOf { it.count }
                        break
                    }
                    // Counts the lines of the turn that did not fit and of every turn before it.
                    omitted = turns.subList(0, i + 1).sumOf { it.count }
                    break
                }
                lines.add(line)
                used += length
            }

            val text = buildString {
                if (r.isInRoom) {
                    append("In-person meeting \"").append(r.name).append("\"")
                    val loc = r.location
                    // A null or empty location leaves out the " at" part.
                    if (loc != null && loc.isNotEmpty()) append(" at ").append(r.location)
                    append(", started ").append(MeetingRecord.dateTime(r.started))
                } else {
                    append("Meeting in room \"").append(r.room).append("\", started ")
                    append(MeetingRecord.dateTime(r.started))
                }
                val ended = r.ended
                // The end is given as a clock time only, while the start uses the full date and
                // time.
                append(
                    if (ended != null) ", ended " + MeetingRecord.clock(ended)
                    else ", still going on"
                )
                append(".\n")
                if (r.participants.isNotEmpty()) {
                    append("People in the meeting: ")
                        .append(r.participants.joinToString(", "))
                        .append(".\n")
                }
                if (r.isInRoom) {
                    append(
                        "One microphone in the room heard everyone, so lines from \"Room\" do not say who spoke and may have recognition mistakes. "
                    )
                    append("Lines from \"Lucid Meet\" say when the recording paused or resumed.\n")
                } else {
                    append(
                        "Lines marked (chat) were typed in the chat; the others are speech captions and may have recognition mistakes. "
                    )
                    append("\"(me)\" marks the person asking.\n")
                }
                // omitted counts original recorded lines, not merged turns.
                if (omitted > 0) {
                    append("The meeting is too long to show in full: the first ").append(omitted)
                        .append(" lines are left out, this is the most recent part.\n")
                }
                // Lines were collected newest-first; asReversed puts them back in time order.
                append("\nTranscript:\n").append(lines.asReversed().joinToString("\n"))
            }
            return Transcript(text, omitted)
        }

        /**
         * Returns the last n code points, so a surrogate pair is never split. A string with n or
         * fewer code points is returned whole.
         */
        private fun String.suffix(n: Int): String {
            val now = codePointCount(0, length)
            return if (now <= n) this else substring(offsetByCodePoints(0, now - n))
        }
    }
}
