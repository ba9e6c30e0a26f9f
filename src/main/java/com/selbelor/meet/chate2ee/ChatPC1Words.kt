/*
 * Builds the user-facing text for conversation auditor cards, banners, add and remove sheets and
 * policy notices. Some texts are fixed constants; the rest insert app, organization, host or label
 * strings verbatim into fixed wording. Times arrive as epoch seconds in a Double and pass through
 * date, which formats them in UTC with US English month names. Functions that take a nullable
 * local organization name share one fallback phrase through rules. The only stored state is one
 * formatter shared by every call.
 */
package com.selbelor.meet.chate2ee

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/// The one-line words of the pc1 auditor cards, in one place, so a wording
/// change touches only here.
object ChatPC1Words {
    /**
     * Shown alone as the header when there are no other readers, and as the prefix of the longer
     * header otherwise.
     */
    const val e2ee = "End-to-end encrypted."
    const val hiddenDevice = "A device of yours that this device cannot see is receiving your messages. Check your devices."
    const val membersNotVerified = "The members of this conversation could not be verified"
    const val noServiceReaders = "Your organization does not allow sending where an app or archive can read."

    /// A reader's list name: "Archive (org)" or "name (org app)".
    fun readerName(kind: ChatMemberKind, name: String, org: String): String =
        if (kind == ChatMemberKind.archive) "Archive ($org)" else "$name ($org app)"

    /// The header under the conversation name: who else can read it.
    fun header(readers: List<String>): String =
        if (readers.isEmpty()) e2ee else e2ee + " Also readable by: " + readers.joinToString(", ")

    /// Auditor banner lines.
    fun archiveBanner(org: String) = "$org keeps an archive of this conversation"
    fun linkedBanner(app: String, org: String) = "$app ($org app) gets messages that mention it."

    /// A sent mention's under-bubble line.
    fun mentionLine(app: String, org: String) =
        "This message also goes to $app ($org app), outside end-to-end encryption."

    /**
     * seconds is an epoch time. For example, 0.0 gives "Reads every message since January 1,
     * 1970".
     */
    fun readsSince(seconds: Double) = "Reads every message since " + date(seconds)

    /**
     * app fills both slots: it names the app and the party making the claim.
     */
    fun usedBy(app: String, asker: String) = "$app (asked by $asker, says $app)"

    fun onlyYou(app: String) = "Only visible to you, from $app"

    /// The add sheet.
    fun addTitle(app: String) = "Add $app?"
    fun addEveryMessageBody(app: String, org: String, host: String) =
        "$app is an app run by $org on $host. From now on it can read every message, file, reaction " +
        "and canvas in this conversation (not earlier ones). What it reads leaves end-to-end " +
        "encryption at " + org + "'s server. Everyone here will see it was added."
    fun addMentionsBody(app: String, org: String, host: String) =
        "$app is an app run by $org on $host. It will get only the messages that mention it, " +
        "outside end-to-end encryption at " + org + "'s server. Everyone here will see it was added."
    fun removeTitle(app: String) = "Remove $app"
    fun removeConfirm(app: String) = "Remove $app from this conversation? It keeps what it has already read."

    /// [mine] is null when the local organization has no name, which gives
    /// the fallback phrase.
    fun externalArchive(owner: String, mine: String?) =
        "$owner keeps an archive of this conversation. ${rules(mine)} do not allow " +
        "sending where another organization keeps an archive."

    /**
     * A null mine gives the same fallback phrase as externalArchive.
     */
    fun externalApp(owner: String, app: String, mine: String?) =
        "$owner's app $app is in this conversation. ${rules(mine)} do not allow sending where this app can read."

    /**
     * "Acme" gives "Acme's rules", and null gives the generic phrase. Both fit at the start of a
     * sentence before "do not allow".
     */
    private fun rules(mine: String?): String =
        mine?.let { "$it's rules" } ?: "Your organization's rules"

    fun appNotInPolicy(app: String, owner: String) = "$app is not in $owner's policy, so sending is paused here."

    fun waitingArchive(org: String) = "Waiting for $org's archive."
    fun waitingArchiveAdded(org: String) = "Waiting for $org's archive to be added to this conversation."

    fun archiveCertExpired(org: String) = "$org's archive certificate has expired, so sending is paused here. Tell your administrator."

    /**
     * since goes through date, so 1704153600.0 reads "January 2, 2024". The date is always in UTC
     * and may differ from the reader's local day.
     */
    fun archivingOn(org: String, since: Double) =
        "$org turned on archiving on ${date(since)}. $org's archive can read your conversations from now on."

    fun archivingOff(org: String, at: Double) =
        "$org turned off archiving on ${date(at)}."

    fun callChatNotArchived(org: String) = "Call chat is not kept in $org's archive."

    /**
     * at is epoch seconds. label and idp are inserted unchanged.
     */
    fun newDeviceBySSO(label: String, idp: String, at: Double) =
        "New device $label was added to your account by signing in with $idp on ${date(at)}. Not you? Remove it."

    fun shareToSSODevice(idp: String) = "added by signing in with $idp"

    fun importedFrom(platform: String) = "Imported from $platform"

    const val addedBySSO = "added by SSO"

    /// Formats epoch seconds as a UTC date, e.g. "January 2, 2024".
    fun date(seconds: Double): String =
        dateFormat.format(Instant.ofEpochMilli((seconds * 1000.0).toLong()))

    /**
     * withZone(UTC) is needed because an Instant carries no zone, and month or day fields cannot
     * be formatted from it without one. The formatter is immutable, so one instance serves every
     * call. date turns seconds into milliseconds with toLong, which drops any fraction of a
     * millisecond.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).withZone(ZoneOffset.UTC)
}
