/*
 * Keeps every piece of user-facing text for encrypted chat in one object. Fixed texts are
 * compile-time constants. Texts that need a name, safety code, date or count are small functions
 * that insert those values into a template. Callers pass the values as ready-made strings, so
 * dates and codes appear exactly as given; nothing here formats, localizes or checks them.
 */
package com.selbelor.meet.chate2ee

/** All E2EE chat wording in one place. */
object ChatE2EEWords {
    const val bridgeable = "Not end-to-end encrypted: can be linked to Slack or Teams"
    const val encrypted = "End-to-end encrypted"
    const val guestAsk = "A guest is in this call, so chat here is not end-to-end encrypted. Send anyway?"

    /**
     * Example: catchUpAsk("H", "J") gives "H let late joiners catch up. Share this call's earlier
     * chat with J?". The first argument is the person who turned catch-up on, and the second is
     * the person who would receive the chat.
     */
    fun catchUpAsk(host: String, joiner: String) =
        "$host let late joiners catch up. Share this call's earlier chat with $joiner?"

    /**
     * The + between string literals is folded at compile time, so this is still a valid const val;
     * the other split constants below work the same way.
     */
    const val publicJoin =
        "You can read messages from about when you joined. Earlier messages are end-to-end " +
            "encrypted for the people who were here then."
    /**
     * These three "could not be verified" texts are about different things: the members, the
     * member list, and a change to that list.
     */
    const val membersNotVerified = "The members of this conversation could not be verified"
    const val memberListNotVerified = "The member list of this conversation could not be verified"
    const val memberListChanged =
        "This conversation's member list was changed in a way that could not be verified"
    const val requiredReadOnly =
        "Your organization does not allow sending in conversations that are not end-to-end encrypted"
    /**
     * Describes a key conflict, which is not the same as a missing key: the affected messages are
     * hidden, while waiting covers a key that has not arrived yet.
     */
    const val repeatedKey =
        "Someone sent two different keys for the same part of this conversation. Messages " +
            "that use them are not shown."
    const val quoteMissing = "Quoted message not available"
    const val before = "Sent before end-to-end encryption was turned on (not verified)"
    const val unverified = "This message could not be verified"
    const val waiting = "Waiting for the key to this message"

    /**
     * These two are short button labels for the baseline question, and baselineNo is the longer
     * notice for the No answer.
     */
    const val baselineYes = "Yes, it's right"
    const val baselineNoButton = "No"
    const val baselineNo =
        "You said this member list is wrong, so sending is paused here. Start a new " +
            "conversation with the right people."

    // --- history sharing and key restore ---------------------------------------

    fun shareAsk(label: String, code: String) =
        "Share your message history with your new device $label? Its safety code is " +
            "$code; check it on the new device."

    /**
     * The date is inserted as given, so the caller decides its format; restored works the same
     * way.
     */
    fun shared(label: String, date: String) =
        "Your message history was shared with $label on $date"

    fun ownSafetyCode(code: String) = "This device's safety code: $code"
    const val restoreAction = "Send message keys"

    fun restoreAsk(label: String, code: String) =
        "Send your message keys to $label? Its safety code is $code; check it on " +
            "that device."

    /**
     * restoreBundle calls this only when the count is above zero; zero and null use restoreNone
     * and restoreFailed.
     */
    fun restoreSent(n: Int, label: String) =
        "Sent $n message keys to $label"

    /** Why a message was not sent to a device. */
    fun notSent(device: String, update: Boolean): String =
        "Not sent to $device: " +
            if (update) "it needs an update to read encrypted messages"
            else "it could not be verified"
    /**
     * Of the two results for a key send with nothing to report, only restoreFailed asks the user
     * to try again.
     */
    const val restoreNone = "No message keys to send"
    const val restoreFailed = "The message keys could not be sent. Try again."
    fun restored(label: String, date: String) =
        "Message keys restored from $label on $date"
    const val anonymousOff =
        "Anonymous polls need the relay to keep votes secret, so they are off in " +
            "encrypted conversations"

    // --- member-list baseline: who recorded it, and when ---------------------
    fun baseline(date: String, name: String) =
        "Member list as of $date, recorded by $name. Is it right?"

    fun confirmedBy(name: String) = "Confirmed by $name"

    // --- quote preview ---------------------------------------------------------
    fun preview(name: String) = "Preview from $name's message"

    // --- missing messages ------------------------------------------------------
    fun missing(n: Int): String = if (n == 1) "1 message missing" else "$n messages missing"
}
