package com.selbelor.meet.captions

/**
 * The caption translation queue.
 *
 * Captions are queued in the order they are added, a few are sent out for
 * translation at a time, and only the newest [keep] are held.
 */
class CaptionTranslationQueue {

    /** One caption's translation attempt and its result. */
    sealed class State {
        data object Queued : State()
        data object InFlight : State()
        data class Done(val text: String) : State()
        data object Failed : State()
    }

    data class Item(
        val id: String,
        val text: String,
        /** When the caption was heard, not when its translation arrived. */
        val at: Double,
        val state: State,
    )

    var items: List<Item> = emptyList()
        private set

    /** How many captions are out for translation right now. */
    val inFlight: Int get() = items.count { it.state == State.InFlight }

    /** Set while any caption is still waiting on, or out for, a translation. */
    val unfinished: Boolean
        get() = items.any { it.state == State.Queued || it.state == State.InFlight }

    /** Queue a caption, once. A repeat is ignored so one caption is one line. */
    fun add(id: String, text: String, at: Double) {
        // A repeat id is ignored only while the caption is still held. One already dropped by the
        // cap can be queued again.
        if (items.any { it.id == id }) return
        val next = items + Item(id, text, at, State.Queued)
        // Trims from the front, so the oldest go first: at 501 items one is dropped. A dropped
        // caption may be in flight, and its later finish then matches nothing.
        items = if (next.size > keep) next.drop(next.size - keep) else next
    }

    /** Move the next captions to be translated into flight, oldest first. */
    fun take(): List<Item> {
        // Slots left under the cap: with one in flight, two more start.
        var slots = maxInFlight - inFlight
        val started = mutableListOf<Item>()
        // Items stay in the order they were added, so the earliest queued captions start first.
        val next = items.map { item ->
            if (slots <= 0 || item.state != State.Queued) return@map item
            slots -= 1
            item.copy(state = State.InFlight).also { started += it }
        }
        items = next
        return started
    }

    /** Record a caption's translation. A missing or empty result shows the original line. */
    fun finish(id: String, text: String?) {
        // An unknown id changes nothing. The result overwrites whatever state the caption is in,
        // not only an in-flight one.
        items = items.map {
            if (it.id != id) return@map it
            it.copy(
                state = if (!text.isNullOrEmpty()) State.Done(text) else State.Failed,
            )
        }
    }

    /** Put every caption that is out for translation back in the queue. */
    fun requeueInFlight() {
        items = items.map {
            if (it.state != State.InFlight) it else it.copy(state = State.Queued)
        }
    }

    /** Everything there is to show for a line. */
    sealed class Shown {
        /** Too soon to show: keep the original hidden until the line has aged. */
        data object NotYet : Shown()

        /** Translation failed or returned nothing: show the line as spoken. */
        data class Original(val text: String) : Shown()

        /** The translation is late: show the original line and mark it. */
        data class Waiting(val text: String) : Shown()

        /** The translation, in its place. */
        data class Translated(val text: String) : Shown()
    }

    /**
     * What to show for a caption, where the wait is measured from when the
     * caption was heard up to [now].
     */
    fun shown(id: String, original: String, now: Double): Shown {
        // A caption that is not held, never added or already dropped, shows its original at once
        // with no wait.
        val item = items.firstOrNull { it.id == id } ?: return Shown.Original(original)
        return when (val state = item.state) {
            is State.Done -> Shown.Translated(state.text)
            State.Failed -> Shown.Original(original)
            // Age counts from when the caption was heard: one heard at 10.0 is marked from now =
            // 16.0.
            State.Queued, State.InFlight ->
                // Wait a moment before marking it.
                if (now - item.at >= waitShown) {
                    Shown.Waiting(original + translatingMark)
                } else {
                    Shown.NotYet
                }
        }
    }

    /**
     * Results that arrive after this find no item and are dropped.
     */
    fun reset() { items = emptyList() }

    companion object {
        /** Translations are asked for this many captions at a time. */
        const val maxInFlight = 3

        /** A line waits this many seconds before it is marked. */
        const val waitShown = 6.0

        /** The most captions kept; beyond this the oldest are dropped. */
        const val keep = 500

        /** Shown on a line whose translation has not arrived yet. */
        const val translatingMark = " (translating)"
    }
}
