package com.selbelor.meet.call

/** One extra key button, named by its browser `KeyboardEvent.key` value. */
enum class ControlKey(val rawValue: String) {
    /**
     * rawValue is the lowercase id, not the browser key value, which comes from key.
     */
    escape("escape"), tab("tab"), backspace("backspace"), enter("enter"),
    left("left"), up("up"), down("down"), right("right");

    val id: String get() = rawValue

    val key: String
        get() = when (this) {
            escape -> "Escape"
            tab -> "Tab"
            backspace -> "Backspace"
            enter -> "Enter"
            left -> "ArrowLeft"
            up -> "ArrowUp"
            down -> "ArrowDown"
            right -> "ArrowRight"
        }

    /** The named keys' `code` equals their `key`, so one table serves both. */
    val code: String get() = key

    val title: String
        get() = when (this) {
            escape -> "Esc"
            tab -> "Tab"
            backspace -> "Backspace"
            enter -> "Return"
            left -> "Left"
            up -> "Up"
            down -> "Down"
            right -> "Right"
        }

    /** Icon name, or null for keys shown by their title only. */
    val symbol: String?
        get() = when (this) {
            // No icon here, so these two are shown by title alone.
            escape, tab -> null
            backspace -> "delete.left"
            enter -> "return"
            left -> "arrow.left"
            up -> "arrow.up"
            down -> "arrow.down"
            right -> "arrow.right"
        }

    /**
     * The event carries no modifiers and no position; mods stays 0.
     */
    val event: ControlEvent get() = ControlEvent(kind = ControlEvent.Kind.key, key = key, code = code)
}
