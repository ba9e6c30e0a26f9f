package com.selbelor.meet.chat

/** A poll's question, its options, and whether several options may be chosen. */
data class ChatSealedPoll(
    val question: String,
    val options: List<Pair<String, String>>,
    val multiple: Boolean
)
