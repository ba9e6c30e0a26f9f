package com.selbelor.meet.core

// The user-facing error from the client. `status` is the HTTP status for an
// Http error, 426 for an update-required error, and null otherwise. `answer`
// carries any structured error fields the backend put in the body.
sealed class MeetError(override val message: String) : Exception(message) {
    class Message(text: String) : MeetError(text)
    class Http(val code: Int, text: String, val answer: Map<String, Any?> = emptyMap()) : MeetError(text)
    // This build is too old; carries the required update.
    class UpdateRequiredError(val update: UpdateRequired) : MeetError(update.message)

    /**
     * Exhaustive over the sealed subclasses, so a new error type needs its own branch here.
     */
    val status: Int? get() = when (this) {
        is Http -> code
        is UpdateRequiredError -> 426
        is Message -> null
    }
}
