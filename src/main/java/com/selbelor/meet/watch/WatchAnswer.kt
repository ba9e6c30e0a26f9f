package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

/**
 * Réponse envoyée à la montre.
 * [ok] faux quand le phone a refusé : [error] donne alors la phrase
 * à faire porter à la montre.
 */
@Serializable
data class WatchAnswer(
    val ok: Boolean,
    val error: String? = null,
    val messages: List<WatchMessage>? = null,
) {
    companion object {
        /**
         * Shared success reply, with no error and no messages.
         */
        val done = WatchAnswer(true)
        /**
         * A refusal puts the sentence in error; messages stays null.
         */
        fun refused(sentence: String) = WatchAnswer(false, sentence)
    }
}
