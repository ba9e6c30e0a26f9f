/*
 * Models the selectable call background (none, blur, built-in image, user image or team image) and
 * converts it to and from a raw string. raw encodes it, and from() decodes it. from() checks
 * built-in ids against CallBackgrounds.builtins and user ids with CallBackgrounds.validUserID.
 * Unrecognised or invalid strings decode to none.
 */
package com.selbelor.meet.call

/** A call background. */
sealed class CallBackground {
    data object none : CallBackground()
    data object blur : CallBackground()
    data class builtin(val id: String) : CallBackground()

    /** A participant's own image. */
    data class user(val id: String) : CallBackground()

    /** The team's background. */
    data object team : CallBackground()

    val raw: String
        get() = when (this) {
            is none -> "none"
            is blur -> "blur"
            is builtin -> "image:$id"
            is user -> "$USER_PREFIX$id"
            is team -> ORG_RAW
        }

    /**
     * True only for built-in and user images; the team background is not counted.
     */
    val isImage: Boolean
        get() = this is builtin || this is user

    val words: String
        get() = when (this) {
            is none -> "None"
            is blur -> "Blur"
            is builtin -> CallBackgrounds.builtins.firstOrNull { it.id == id }?.name ?: "Image"
            is user -> "Your image"
            is team -> "Team background"
        }

    companion object {
        private const val USER_PREFIX = "image:u:"
        private const val ORG_RAW = "image:org"

        /**
         * The team and user strings are matched before the generic image: prefix because both also
         * start with it. Otherwise "image:org" would be read as the built-in id "org".
         */
        fun from(raw: String): CallBackground = when {
            raw == "blur" -> blur
            raw == ORG_RAW -> team
            raw.startsWith(USER_PREFIX) -> {
                val id = raw.removePrefix(USER_PREFIX)
                if (CallBackgrounds.validUserID(id)) user(id) else none
            }
            raw.startsWith("image:") -> {
                val id = raw.removePrefix("image:")
                if (CallBackgrounds.builtins.any { it.id == id }) builtin(id) else none
            }
            else -> none
        }
    }
}
