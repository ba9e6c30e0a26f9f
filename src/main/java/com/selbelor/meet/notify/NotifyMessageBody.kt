package com.selbelor.meet.notify

/**
 * What a delivered message notification's body shows.
 */
sealed class NotifyMessageBody {
    /** A preview showing the message text. */
    data class Text(val text: String) : NotifyMessageBody()

    /** The message was not verified. */
    data object NotVerified : NotifyMessageBody()

    /** Previews are off. */
    data object PreviewsOff : NotifyMessageBody()
}
