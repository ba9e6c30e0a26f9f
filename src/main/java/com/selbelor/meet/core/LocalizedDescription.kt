package com.selbelor.meet.core

/** The sentence to show or log for an error: its message ([MeetError] carries its words
 *  there), or the error itself when it has none. */
val Throwable.localizedDescription: String
    get() = localizedMessage?.takeIf { it.isNotBlank() } ?: toString()

/** [localizedDescription], called as a function. */
@JvmName("localizedDescriptionOf")
fun Throwable.getLocalizedDescription(): String = localizedDescription

/** [localizedDescription] of [e]. */
@JvmName("localizedDescriptionFor")
fun getLocalizedDescription(e: Throwable): String = e.localizedDescription
