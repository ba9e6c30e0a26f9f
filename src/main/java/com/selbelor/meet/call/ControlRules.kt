package com.selbelor.meet.call

import com.selbelor.meet.core.CGPoint
import com.selbelor.meet.core.ControlState
import com.selbelor.meet.core.JSONSerialization
import kotlin.math.max
import kotlin.math.min

object ControlRules {
    /** Spacing between `rc` sends, about 60 Hz. */
    const val sendEveryNs: Long = 17_000_000

    /** Scale applied to pan translations for wheel deltas, and the clamp on each delta. */
    const val wheelScale = 2.0
    const val wheelMax = 2400

    /** Double-Escape window, in seconds. */
    const val escapeTwice = 0.8

    /** Most events per `rc` batch. */
    const val batchMax = 120

    const val stopWord = "Stop"

    /** Centre of the unit frame, where [scrollButton] scrolls. */
    val center = ControlPoint(0.5, 0.5)

    enum class Mode { none, request, cancel, release }

    /** Which control action this viewer can take on the presenter's screen, if any. */
    fun mode(presenter: String?, control: ControlState?, me: String, media: String): Mode {
        if (presenter.isNullOrEmpty() || me.isEmpty() || presenter == me) return Mode.none
        // Over sfu media no control action is offered, whatever the control state says.
        if (media == "sfu") return Mode.none
        // Control state counts only while it belongs to the current presenter. State left from
        // another presenter falls through to request, and release is checked before cancel.
        if (control?.presenter == presenter) {
            if (control.controller == me) return Mode.release
            if (me in control.requests) return Mode.cancel
        }
        return Mode.request
    }

    fun words(mode: Mode): String =
        when (mode) {
            Mode.request -> "Request control"
            Mode.cancel -> "Cancel control request"
            Mode.release -> "Stop controlling"
            Mode.none -> ""
        }

    fun banner(name: String): String = "You are controlling $name's screen."

    /** The unit-frame point under [at] for a video of [video]'s size drawn aspect-fit and centred
     *  in a view of [box]. `null` when a size is empty or the point lands outside the video
     *  itself, since that is letterbox, not screen. */
    fun point(box: CGSize, video: CGSize, at: CGPoint): ControlPoint? {
        if (box.width <= 0 || box.height <= 0 || video.width <= 0 || video.height <= 0) return null
        // Aspect-fit example: a 400x300 box with a 1920x1080 video gives scale 0.2083 and a
        // 400x225 picture with 37.5 px letterbox bands above and below. A tap at y 37.5 gives ny
        // 0.
        val scale = min(box.width / video.width, box.height / video.height)
        val fittedW = video.width * scale
        val fittedH = video.height * scale
        val nx = (at.x - (box.width - fittedW) / 2) / fittedW
        val ny = (at.y - (box.height - fittedH) / 2) / fittedH
        // The 1e-6 slack keeps exact edge taps that rounding pushed just outside; keep then clamps
        // them into 0..1.
        if (nx < -1e-6 || nx > 1 + 1e-6 || ny < -1e-6 || ny > 1 + 1e-6) return null
        return ControlPoint(keep(nx), keep(ny))
    }

    /**
     * Clamps to 0..1 and rounds to four decimals, so 0.123456 becomes 0.1235.
     */
    private fun keep(v: Double): Double = Math.round(v.coerceIn(0.0, 1.0) * 10_000) / 10_000.0

    /** A click: move, down, up with [button] (left by default). */
    fun click(p: ControlPoint, button: Int = 0): List<ControlEvent> =
        listOf(ControlEvent.move(p), ControlEvent.down(p, button), ControlEvent.up(p, button))

    /**
     * One move, then two down/up pairs at the same point with the left button.
     */
    fun doubleClick(p: ControlPoint): List<ControlEvent> =
        listOf(
            ControlEvent.move(p), ControlEvent.down(p, 0), ControlEvent.up(p, 0),
            ControlEvent.down(p, 0), ControlEvent.up(p, 0),
        )

    fun rightClick(p: ControlPoint): List<ControlEvent> = click(p, button = 2)

    /** Drag: move and button down at the start, moves while travelling, button up at the end. */
    fun dragBegan(p: ControlPoint): List<ControlEvent> = listOf(ControlEvent.move(p), ControlEvent.down(p, 0))

    fun dragMoved(p: ControlPoint): List<ControlEvent> = listOf(ControlEvent.move(p))

    fun dragEnded(p: ControlPoint): List<ControlEvent> = listOf(ControlEvent.up(p, 0))

    /** Cursor move while hovering. */
    fun hover(p: ControlPoint): List<ControlEvent> = listOf(ControlEvent.move(p))

    /** Wheel event at [p] for a pan of [translation], inverted and scaled. No event when both
     *  clamped deltas are zero. */
    fun scroll(p: ControlPoint, translation: CGPoint): ControlEvent? {
        // Pans are inverted and doubled, so a translation y of 30 gives dy -60, and 1500 gives
        // -3000, clamped to -2400.
        val dx = clampWheel(-translation.x * wheelScale)
        val dy = clampWheel(-translation.y * wheelScale)
        if (dx == 0 && dy == 0) return null
        return ControlEvent(ControlEvent.Kind.wheel, x = p.x, y = p.y, dx = dx, dy = dy)
    }

    /**
     * Math.round rounds halves upward, so a pan of 0.2 gives -0.4, which rounds to 0 and sends no
     * event.
     */
    fun clampWheel(v: Double): Int = Math.round(min(wheelMax.toDouble(), max(-wheelMax.toDouble(), v))).toInt()

    /** The explicit scroll button: a fixed wheel step at the frame centre. */
    fun scrollButton(up: Boolean): ControlEvent =
        ControlEvent(ControlEvent.Kind.wheel, x = center.x, y = center.y, dx = 0, dy = if (up) -240 else 240)

    /** Typed text as one `key` event per codepoint. Tabs send `Tab`, line feeds and carriage
     *  returns send `Enter`; other control/format characters are dropped. */
    fun text(s: String): List<ControlEvent> {
        val out = mutableListOf<ControlEvent>()
        // Walking code points keeps a surrogate pair, such as an emoji, as one key event.
        s.codePoints().forEach { appendKey(out, it) }
        return out
    }

    private fun appendKey(out: MutableList<ControlEvent>, codePoint: Int) {
        // Tab and line breaks are CONTROL characters, so they must be matched before the type
        // filter below, which would drop them.
        if (codePoint == '\t'.code) {
            out.add(ControlKey.tab.event)
            return
        }
        // "\r\n" sends two Enter events.
        if (codePoint == '\n'.code || codePoint == '\r'.code) {
            out.add(ControlKey.enter.event)
            return
        }
        // Control and format characters are not sent as key values.
        when (Character.getType(codePoint)) {
            Character.CONTROL.toInt(), Character.FORMAT.toInt() -> return
        }
        // Typed characters carry an empty code and no modifiers.
        out.add(ControlEvent(ControlEvent.Kind.key, key = String(Character.toChars(codePoint))))
    }

    /** A key chord — held modifiers plus one key, e.g. Cmd+S, named by physical key name
     *  ("KeyA", "Digit5"). Null when no control, option or command modifier is held. */
    fun shortcut(
        character: String, shift: Boolean, control: Boolean, option: Boolean, command: Boolean,
    ): ControlEvent? {
        // Shift alone does not make a chord.
        if (!control && !option && !command) return null
        if (character.codePointCount(0, character.length) != 1) return null
        val lower = character.lowercase()
        if (lower.isEmpty()) return null
        val codePoint = lower.codePointAt(0)
        val code =
            when {
                // The key is always lowercased even with shift held, so Shift+Cmd+S gives key "s",
                // code "KeyS", mods 9.
                codePoint in 'a'.code..'z'.code -> "Key" + String(Character.toChars(codePoint)).uppercase()
                codePoint in '0'.code..'9'.code -> "Digit" + String(Character.toChars(codePoint))
                else -> return null // chords are limited to a-z and 0-9
            }
        val mods =
            (if (shift) 1 else 0) or (if (control) 2 else 0) or (if (option) 4 else 0) or
                (if (command) 8 else 0)
        return ControlEvent(ControlEvent.Kind.key, key = lower, code = code, mods = mods)
    }

    /** Consecutive moves coalesce into the last one; everything else is kept in order. */
    fun coalesce(list: List<ControlEvent>): List<ControlEvent> {
        val out = mutableListOf<ControlEvent>()
        for (e in list) {
            // Only adjacent moves merge: move, move, down, move becomes move, down, move.
            if (e.kind == ControlEvent.Kind.move && out.lastOrNull()?.kind == ControlEvent.Kind.move) {
                out[out.lastIndex] = e
            } else {
                out.add(e)
            }
        }
        return out
    }

    /** Wire batches (`{"t":"rc","ev":[...]}`), each holding ≤ [batchMax] events. */
    fun batches(events: List<ControlEvent>): List<String> =
        events.chunked(batchMax).map {
            // 250 events make batches of 120, 120 and 10; an empty list yields no batches.
            JSONSerialization.string(mapOf("t" to "rc", "ev" to it.map(ControlEvent::json)))
        }

    /** The text of an inbound `rc-note`, or null for anything else. */
    fun note(text: String): String? {
        // Substring prefilter that skips parsing most frames; the `t` field is still checked after
        // parsing.
        if (!text.contains("\"rc-note\"")) return null
        val top = JSONSerialization.dictionary(text.encodeToByteArray()) ?: return null
        if (top["t"] as? String != "rc-note") return null
        val note = top["text"] as? String ?: return null
        if (note.isEmpty()) return null
        // Capped at 200 code points; offsetByCodePoints never splits a surrogate pair.
        return if (note.codePointCount(0, note.length) > 200) {
            note.substring(0, note.offsetByCodePoints(0, 200))
        } else {
            note
        }
    }
}
