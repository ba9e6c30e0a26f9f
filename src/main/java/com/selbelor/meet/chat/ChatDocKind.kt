package com.selbelor.meet.chat

/** The two kinds of chat document: a rich-text canvas and a list (grid). */
enum class ChatDocKind {
    /**
     * Constant names are the raw values written to the journal and the relay's `new.type`.
     */
    canvas, list;

    val rawValue: String get() = name
}
