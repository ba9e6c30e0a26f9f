package com.selbelor.meet.notes

/** The slice's org-AI policy boundary: the meeting decision and the result record. */
interface OrgAIAssistant {
    val covered: Boolean
    /**
     * run false means don't run. The code and sentence then explain why, and default to empty.
     */
    data class Decision(val run: Boolean, val code: String = "", val sentence: String = "")
    suspend fun meetingDecision(activity: String, prompt: String): Decision
    suspend fun meetingRecord(activity: String, question: String, answer: String, prompt: String, outcome: String, code: String = "")
    /**
     * Null until MeetingsSlice.install sets it, so callers must handle its absence.
     */
    companion object { @Volatile var shared: OrgAIAssistant? = null }
}
