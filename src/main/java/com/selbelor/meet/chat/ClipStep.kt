package com.selbelor.meet.chat

/** Where the recorder is. Guards the transitions. */
enum class ClipStep {
    idle,
    recording,
    preview,
    sending;

    enum class Action { start, stop, cancel, reRecord, delete, send, sent, failed }

    companion object {
        /** Where [action] takes [step], or null when that transition is not legal. */
        fun next(step: ClipStep, action: Action): ClipStep? = when {
            step == idle && action == Action.start -> recording
            step == recording && action == Action.stop -> preview
            step == recording && action == Action.cancel -> idle
            step == preview && action == Action.reRecord -> recording
            step == preview && action == Action.delete -> idle
            step == preview && action == Action.send -> sending
            step == sending && action == Action.sent -> idle
            // A failed send goes back to preview so the same clip can be sent again.
            step == sending && action == Action.failed -> preview
            else -> null
        }

        /** Whether [elapsed] seconds has reached [kind]'s limit. */
        fun atLimit(kind: ChatClip.Kind, elapsed: Double): Boolean =
            elapsed * 1_000.0 >= ChatClip.maxMs(kind).toDouble()
    }
}
