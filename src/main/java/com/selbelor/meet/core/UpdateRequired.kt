package com.selbelor.meet.core

/**
 * The relay's word that this build is too old to be served: a 426 answer
 * `{code: "update_required", error: "..."}`. [reason] is the sentence shown to the user;
 * [message] is the same sentence, as the error's message.
 */
class UpdateRequired(val reason: String) {
    val message: String get() = reason

    companion object {
        const val defaultReason = "This version of Lucid Meet is too old. Update it to keep using it."

        /** Null unless [d] carries code "update_required"; the relay's own sentence is used
         *  when it has one. */
        operator fun invoke(d: Map<String, Any?>): UpdateRequired? {
            if (d.str("code") != "update_required") return null
            return UpdateRequired(trimSpaces(d.str("error") ?: "").ifEmpty { defaultReason })
        }
    }
}
