package com.selbelor.meet.notes

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import com.selbelor.meet.core.localizedDescription
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Every prompt to Gemini Nano goes through here. The model runs on the phone through AICore.
 */
object OnDeviceModel {

    /** The JSON shape asked of the model for structured notes. */
    private const val notesFormat = """Answer with one JSON object and nothing else, with these keys:
"summary": a string. Two to four sentences: what the meeting was about and how it ended. Only facts from the transcript.
"keyPoints": an array of strings. The main points discussed, one short sentence each. Only what the transcript says.
"decisions": an array of strings. Decisions that were clearly agreed in the meeting. Empty when nothing was decided.
"actionItems": an array of objects with "owner" (the name of the person who will do it, exactly as named in the transcript; an empty string when no one was named) and "task" (what will be done, in a few words). Things someone will do after the meeting. Empty when nobody agreed to do anything.
"openQuestions": an array of strings. Questions raised in the meeting that were not answered. Empty when there are none."""

    const val notesInstructions =
        "You write meeting notes from a meeting transcript. Use only what the transcript says. " +
        "Never invent names, numbers, dates, decisions or tasks. If something is unclear, leave it out. " +
        "Write short, plain sentences in the language of the transcript."

    const val askInstructions =
        "You answer questions about one meeting, using only its transcript, which comes with each question. " +
        "If the transcript does not say, answer that it does not say. Do not guess and do not use outside knowledge. " +
        "When it helps, say who said it and roughly when. Keep answers short and plain."

    // The on-device model client, created on first use.
    @Volatile
    private var client: GenerativeModel? = null

    private fun model(): GenerativeModel =
        client ?: Generation.getClient().also { client = it }

    /**
     * This never throws. Every failure becomes Unavailable with a message for the user.
     */
    suspend fun availability(): NotesAvailability = try {
        when (model().checkStatus()) {
            statusAvailable -> NotesAvailability.Available
            // The model can be fetched: start that, and say to wait.
            statusDownloadable -> {
                // Checking availability also starts the download, so the caller only has to check
                // again later.
                startDownload()
                NotesAvailability.Unavailable(notReady)
            }
            statusDownloading -> NotesAvailability.Unavailable(notReady)
            statusUnavailable -> NotesAvailability.Unavailable(
                "This phone cannot run Gemini Nano, so it cannot make meeting notes.")
            else -> NotesAvailability.Unavailable(
                "Gemini Nano is not available right now.")
        }
    } catch (e: GenAiException) {
        when (e.errorCode) {
            aicoreIncompatible -> NotesAvailability.Unavailable(
                "Update Android AICore in the Play Store to make meeting notes.")
            needsSystemUpdate -> NotesAvailability.Unavailable(
                "Meeting notes need a newer Android version with Gemini Nano.")
            else -> NotesAvailability.Unavailable(
                "Gemini Nano is not available right now.")
        }
    } catch (e: Exception) {
        NotesAvailability.Unavailable("Gemini Nano is not available right now.")
    }

    // True while a model download started here is running.
    @Volatile
    private var downloading = false

    private fun startDownload() {
        // A later check during a running download does not start a second collection.
        if (downloading) return
        downloading = true
        // The download runs in its own scope, not the caller's. It keeps going after
        // availability() returns.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                model().download().collect { status ->
                    if (status is DownloadStatus.DownloadCompleted || status is DownloadStatus.DownloadFailed)
                        // Cleared on a terminal status, so a later downloadable status can start a
                        // new download.
                        downloading = false
                }
            } catch (e: Exception) {
            }
            // Also cleared when the flow ends or throws, so a failed download does not block later
            // attempts.
            downloading = false
        }
    }

    /// Run one prompt. The language model is text-in, text-out, so anything structured is asked for in the prompt.
    suspend fun generate(instructions: String, prompt: String, temperature: Float?): String {
        // Instructions and prompt go as one text part, separated by a blank line.
        val request = generateContentRequest(TextPart("$instructions\n\n$prompt")) {
            // A null temperature leaves the model's own default.
            if (temperature != null) this.temperature = temperature
        }
        // Only the first candidate is used. With no candidate or no text the result is an empty
        // string, which callers treat as failure.
        return model().generateContent(request).candidates.firstOrNull()?.text?.trim().orEmpty()
    }

    /// Turn the transcript into notes. Asks for JSON and reads the object out of the reply with lenient parsing;
    /// when that gives nothing usable, asks again for plain-text notes.
    suspend fun notes(transcript: String): MeetingRecord.Notes {
        try {
            val raw = generate(
                notesInstructions,
                "$transcript\n\nWrite the notes for this meeting.\n\n$notesFormat",
                temperature = 0.3f
            )
            // A reply that parses returns at once. A null result, like any other error not
            // rethrown below, falls through to the plain-text request.
            parseNotes(raw)?.let { return it }
        } catch (e: Exception) {
            // Too long or refused: no plain-text retry.
            if (isTooLong(e) || isGuardrail(e)) throw e
        }

        // Plain-text notes under the same instructions.
        val text = generate(
            notesInstructions,
            "$transcript\n\nWrite the notes for this meeting as plain text with these headings: " +
                "Summary, Key points, Decisions, Action items (with who will do each one when said), " +
                "Open questions. Leave a heading out when the transcript has nothing for it.",
            temperature = 0.3f
        )
        // NotesFailure carries its own wording, which words() shows unchanged.
        if (text.isEmpty()) throw NotesFailure("The on-device model gave back no notes. Try again.")
        // Plain-text notes go in the summary slot with empty lists and true in the flag that
        // parseNotes sets to false.
        return MeetingRecord.Notes(text, emptyList(), emptyList(), emptyList(), emptyList(), true, Instant.now(), 0)
    }

    /// Reads a model reply as notes, or null when there is no usable JSON object in it.
    internal fun parseNotes(raw: String): MeetingRecord.Notes? {
        // The object is cut from the first '{' to the last '}', so prose or code fences around it
        // are dropped. For example, "Sure:\n```json\n{...}\n```" keeps just "{...}". Without both
        // braces in that order there is nothing to parse.
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            // Lenient parsing accepts unquoted keys and strings. Keys outside the asked shape are
            // ignored.
            val obj = json.parseToJsonElement(raw.substring(start, end + 1)).jsonObject
            // Without a summary the reply is not taken as notes.
            if (obj["summary"] !is JsonPrimitive) return null
            MeetingRecord.Notes(
                obj["summary"].text(),
                obj.stringsIn("keyPoints"),
                obj.stringsIn("decisions"),
                (obj["actionItems"] as? JsonArray)?.mapNotNull { element ->
                    val o = element as? JsonObject ?: return@mapNotNull null
                    // Action items without a task are dropped. The owner may be empty.
                    val task = o["task"].text()
                    if (task.isEmpty()) null else MeetingRecord.ActionItem(o["owner"].text(), task)
                }.orEmpty(),
                obj.stringsIn("openQuestions"),
                false,
                Instant.now(),
                0
            )
        } catch (e: Exception) {
            // Any parse or shape error gives null rather than throwing, so notes() can ask again
            // for plain text.
            null
        }
    }

    /** True when the model's safety rules refused the request or its reply. */
    fun isGuardrail(error: Exception) =
        error is GenAiException &&
            error.errorCode in setOf(requestProcessingError, responseGenerationError, responseProcessingError)

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Non-primitives and JSON null read as an empty string.
     */
    private fun kotlinx.serialization.json.JsonElement?.text() =
        ((this as? JsonPrimitive)?.contentOrNull ?: "").trim()

    /**
     * A missing or non-array key gives an empty list, and blank entries are left out.
     */
    private fun JsonObject.stringsIn(key: String) =
        (this[key] as? JsonArray)?.mapNotNull { it.text().takeIf(String::isNotEmpty) }.orEmpty()

    /// Answer one question about the meeting; the prompt carries the transcript along with the question.
    suspend fun answer(prompt: String): String =
        generate(askInstructions, prompt, temperature = 0.2f).ifEmpty {
            "The on-device model gave no answer. Try asking another way."
        }

    /// True when the request was too large for the model.
    fun isTooLong(error: Exception): Boolean =
        error is GenAiException && error.errorCode == requestTooLarge

    fun words(error: Exception): String = when (error) {
        // Already in words; going through the message table below would lose them.
        is NotesFailure -> error.message.orEmpty()
        is GenAiException -> when (error.errorCode) {
            // Refusals by the model's safety rules.
            requestProcessingError,
            responseGenerationError,
            responseProcessingError ->
                "Gemini Nano's safety rules stopped this. Try asking in other words."
            requestTooLarge ->
                "This meeting is too long for the on-device model, even after leaving out its oldest part."
            notEnoughDiskSpace, notAvailable ->
                "Gemini Nano is not ready (the model may still be downloading). Try again later."
            quotaExceeded, busy ->
                "The on-device model is busy. Try again in a moment."
            else -> "The on-device model could not do this: ${error.localizedDescription}"
        }
        else -> error.localizedDescription
    }

    // GenAiException error codes.
    private const val notAvailable = 8
    private const val needsSystemUpdate = 604
    private const val notEnoughDiskSpace = 501
    private const val aicoreIncompatible = -101

    private const val quotaExceeded = 27
    private const val responseGenerationError = 15
    private const val responseProcessingError = 11
    private const val requestProcessingError = 4
    private const val requestTooLarge = 12
    private const val busy = 9

    // Values returned by checkStatus().
    private const val statusUnavailable = 0
    private const val statusDownloadable = 1
    private const val statusDownloading = 2
    private const val statusAvailable = 3

    /// Shown while the model is not yet ready to use.
    const val notReady =
        "Gemini Nano is still getting ready (the model may be downloading). Try again later."
}
