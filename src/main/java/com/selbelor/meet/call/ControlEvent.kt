package com.selbelor.meet.call

/** One remote-control wire event: the pointer, wheel and key events of the `rc`/`rc-note`
 *  data-channel protocol. */
data class ControlEvent(
    val kind: Kind,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val b: Int = 0,        // 0 left, 2 right
    val dx: Int = 0,       // wheel delta
    val dy: Int = 0,
    val key: String = "",  // `key` uses the browser key value, `code` its physical-key code
    val code: String = "",
    val mods: Int = 0,     // bit0 shift, bit1 ctrl, bit2 alt, bit3 meta
) {
    /** Wire shape of one event; [ControlRules.batches] wraps a run of these in an `rc` frame. */
    val json: Map<String, Any>
        get() = when (kind) {
            // Each kind writes only its own fields, so pointer events never carry key data and key
            // events never carry a position.
            Kind.move -> linkedMapOf("k" to "move", "x" to x, "y" to y)
            Kind.down -> linkedMapOf("k" to "down", "x" to x, "y" to y, "b" to b)
            Kind.up -> linkedMapOf("k" to "up", "x" to x, "y" to y, "b" to b)
            Kind.wheel -> linkedMapOf("k" to "wheel", "x" to x, "y" to y, "dx" to dx, "dy" to dy)
            Kind.key -> linkedMapOf("k" to "key", "key" to key, "code" to code, "mods" to mods)
        }

    /**
     * rawValue equals the `k` string written by json, but json spells each string out instead of
     * reading rawValue, so a rename must change both.
     */
    enum class Kind(val rawValue: String) {
        move("move"), down("down"), up("up"), wheel("wheel"), key("key")
    }

    companion object {
        /**
         * Moves carry no button, so b stays 0 here and json leaves it out.
         */
        fun move(p: ControlPoint) = ControlEvent(Kind.move, x = p.x, y = p.y)
        fun down(p: ControlPoint, b: Int) = ControlEvent(Kind.down, x = p.x, y = p.y, b = b)
        fun up(p: ControlPoint, b: Int) = ControlEvent(Kind.up, x = p.x, y = p.y, b = b)
    }
}
