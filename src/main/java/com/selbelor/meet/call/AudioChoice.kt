package com.selbelor.meet.call

/**
 * The user's call-output choice.
 */
sealed class AudioChoice {
    /** No pin — the OS picks the sink. */
    data object automatic : AudioChoice()
    /** Force the loudspeaker. */
    data object speaker : AudioChoice()
    /** Force the receiver. */
    data object receiver : AudioChoice()
    /** Force a specific output device by its UID. */
    data class device(val uid: String) : AudioChoice()

    /**
     * The match is case-sensitive and never yields automatic. Any stored id other than the two
     * route names becomes a device UID.
     */
    companion object {
        /**
         * Maps a stored id: "receiver" and "speaker" name the built-in
         * routes, any other value is a device UID.
         */
        operator fun invoke(id: String): AudioChoice = when (id) {
            "receiver" -> receiver
            "speaker" -> speaker
            else -> device(id)
        }
    }
}
