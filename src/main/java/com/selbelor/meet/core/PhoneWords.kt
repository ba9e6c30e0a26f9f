package com.selbelor.meet.core

import com.selbelor.meet.notify.NotifyPreview

/** The words shown around phone calls. */
object PhoneWords {
    /** The caller's name, or the formatted number when there is none. */
    fun who(name: String, number: String): String =
        NotifyPreview.name(name, PhoneNumber.format(number))

    fun who(p: PhoneInvite): String = who(p.name, p.number)

    fun ringTitle(p: PhoneInvite) = "Phone call from ${who(p)}"

    /** The number, but only when a name is covering for it. */
    fun ringSubtitle(p: PhoneInvite): String =
        if (who(p) == PhoneNumber.format(p.number)) "" else PhoneNumber.format(p.number)

    /**
     * The suffix is added only for the exact state "ringing". Any other state shows the bare name
     * or number.
     */
    fun caller(c: PhoneCaller) = who(c.name, c.number) + if (c.state == "ringing") " (ringing)" else ""

    const val profileLabel = "Phone number"
    const val profileFooter = "Calls to this number ring your Orbit apps."

    /**
     * Ends with the same sentence as dialInDetails. Keep the two in step when editing either.
     */
    const val dialInHelp =
        "Phone callers can join with the meeting's PIN. The call stays end-to-end encrypted until a phone caller joins."

    /** The sub-line under the dial-in switch. */
    const val dialInDetails = "The call stays end-to-end encrypted until a phone caller joins."

    const val keypad = "Keypad"
    const val ended = "The phone call ended."
    const val notANumber = "Enter a phone number with its country code, like +1 941 555 0100."
    const val addNumber = "Add a phone number"
    const val callNumber = "Call a phone number"
    const val dialInToggle = "Dial in by phone"

    /**
     * A meeting stay gets the switch wording. Every other kind gets the personal wording.
     */
    fun notice(stay: PhoneStay) =
        if (stay.meeting) switchNotice else personalNotice

    const val personalNotice = "Phone call. Audio is not end-to-end encrypted."
    const val switchNotice = "A phone caller joined. Audio is not end-to-end encrypted for the rest of this call."

    /** The dial-in line: every number, formatted, then the PIN. */
    fun dialIn(numbers: List<String>, pin: String): String =
        "Dial in: " + numbers.joinToString(" or ") { PhoneNumber.format(it) } + ", PIN $pin#"
}
