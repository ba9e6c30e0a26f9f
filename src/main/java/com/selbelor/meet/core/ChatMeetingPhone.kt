package com.selbelor.meet.core

/** A conference bridge's dial-in numbers plus the PIN. */
data class ChatMeetingPhone(
    /** Dial-in numbers that passed [PhoneNumber.valid]. */
    val numbers: List<String>,
    /** Digits to key in once connected. */
    val pin: String,
) {
    /** The dial-in numbers and PIN rendered by [PhoneWords]. */
    val words: String get() = PhoneWords.dialIn(numbers, pin)

    companion object {
        // Returns null instead of throwing, so a malformed payload just means no dial-in.
        fun from(value: Any?): ChatMeetingPhone? {
            val m = value as? Map<*, *> ?: return null
            // Invalid numbers are dropped one by one, not rejected as a whole.
            val numbers = (m["numbers"] as? List<*>)?.mapNotNull { (it as? String)?.takeIf(PhoneNumber::valid) }.orEmpty()
            val pin = m["pin"] as? String ?: return null
            // The PIN must be non-empty ASCII digits, and at least one number must survive.
            if (numbers.isEmpty() || pin.isEmpty() || pin.any { it !in '0'..'9' }) return null
            return ChatMeetingPhone(numbers = numbers, pin = pin)
        }
    }
}
