package com.selbelor.meet.core

import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Sign in with a username and password, an alternative to an invite code. Builds the request,
 * reads the answer, words every failure and reads a signin link.
 */
object PasswordSignIn {

    data class Org(val host: String, val port: Int) {
        /** The host, with the port only when it is not 443. */
        val text: String get() = if (port == 443) host else "$host:$port"
        /** Where the sign-in request is sent. */
        val signInURL: String get() = "https://$text$path"
    }

    /** The sign-in endpoint's path. */
    const val path = "/meet/api/signin"

    const val timeout = 20L

    /** The platform sent in the request body. */
    const val platform = "iphone"

    const val defaultPort = 443

    private const val hostLetters = "abcdefghijklmnopqrstuvwxyz0123456789-"

    /** Keys under which the organization and username are remembered. */
    const val orgKey = "signin_org"
    const val usernameKey = "signin_username"

    // Longest username, password and device label accepted, in code points.
    const val usernameMax = 254
    const val passwordMax = 256
    const val labelMax = 64

    // ── Words ──────────────────────────────────────────────────────────────────────────────────
    // Each refusal kind gets its own sentence, so the screen can say what actually happened.

    const val orgMissing = "Enter your organization, for example meet.example.com:8443."
    const val orgInvalid = "The organization must be an address and port, for example meet.example.com:8443."
    const val orgScheme = "Enter the organization without https:// in front, for example meet.example.com:8443."
    const val orgUserinfo = "Enter only the organization's address and port, without a name and @ in front."
    const val orgPath = "Enter only the organization's address and port, without a / or anything after it."

    const val usernameMissing = "Enter your username."
    const val usernameInvalid = "That username has characters no username can have."
    const val usernameTooLong = "That username is too long."

    const val passwordMissing = "Enter your password."
    const val passwordTooLong = "That password is longer than any Lucid Meet password."

    const val redirected = "The organization's address sent the sign-in somewhere else, so it was stopped. Check the organization."
    const val noSignIn = "This organization does not offer sign-in with a password. Check the organization, or use an invite."
    const val wrong = "The username or password is wrong."
    const val locked = "This account is locked for a while after too many wrong passwords. Try again later."
    const val tooMany = "Too many sign-in attempts. Wait a few minutes and try again."
    const val serverDown = "The sign-in service cannot reach the certificate server right now. Try again later."
    const val unreadable = "The sign-in answer could not be read. Check the organization."

    // ── The waiting screen ─────────────────────────────────────────────────────────────────────
    // The answer's `approval` decides which screen appears.

    const val waiting = "Waiting for an administrator to approve this device"
    const val autoNote = "Your organization approves devices that sign in with a password by itself, usually within a minute. This screen moves on by itself."
    const val adminNote = "An admin approves new devices, on a Lucid Meeting Hub or on their phone. This screen moves on by itself once they do."

    // ── Reading the address ────────────────────────────────────────────────────────────────────

    /** An organization: a hostname with an optional port, and nothing else. */
    fun org(input: String): Org {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) throw MeetError.Message(orgMissing)
        val lower = trimmed.lowercase()

        if ("://" in lower || lower.startsWith("https:") || lower.startsWith("http:"))
            throw MeetError.Message(orgScheme)
        if ('@' in trimmed) throw MeetError.Message(orgUserinfo)
        if (trimmed.any { it in "/?#\\ \t\r\n" }) throw MeetError.Message(orgPath)

        val parts = lower.split(":")
        if (parts.size > 2) throw MeetError.Message(orgInvalid)

        val port = if (parts.size == 2) {
            // Decimal digits only.
            val ok = parts[1].length in 1..5 && parts[1].all { it in '0'..'9' }
            val value = if (ok) parts[1].toInt() else null
            if (value == null || value !in 1..65535) throw MeetError.Message(orgInvalid)
            value
        } else 443

        val host = parts[0]
        if (!isHostName(host)) throw MeetError.Message(orgInvalid)
        return Org(host, port)
    }

    /** Letters, digits and hyphens, 1..63 per label, no hyphen at a label's edge, 1..253 overall. */
    fun isHostName(host: String): Boolean {
        if (host.length !in 1..253) return false
        return host.split(".").all { label ->
            label.length in 1..63 &&
                label.all { it in hostLetters } &&
                label.first() != '-' && label.last() != '-'
        }
    }

    // ── Cleaning the fields ────────────────────────────────────────────────────────────────────

    private fun String.scalars(n: Int): String =
        if (codePointCount(0, length) <= n) this
        else substring(0, offsetByCodePoints(0, n))

    /** Cc and Cf, the control and format code-point classes. */
    private fun String.hasControl(): Boolean = codePoints().anyMatch {
        when (Character.getType(it)) {
            Character.CONTROL.toInt(), Character.FORMAT.toInt() -> true
            else -> false
        }
    }

    /** The device name, cleaned and cut to labelMax code points. */
    fun cleanLabel(label: String): String =
        ThisDevice.clean(label).scalars(labelMax)

    fun cleanUsername(username: String): String {
        val u = username.trim()
        if (u.isEmpty()) throw MeetError.Message(usernameMissing)
        // Length counted in code points.
        if (u.codePointCount(0, u.length) > usernameMax) throw MeetError.Message(usernameTooLong)
        // No control or format characters.
        if (u.hasControl()) throw MeetError.Message(usernameInvalid)
        return u
    }

    // ── The request ────────────────────────────────────────────────────────────────────────────

    /** The JSON body, keys in ascending order; the label is left out when it is empty. */
    fun body(org: Org, username: String, password: String, label: String): ByteArray {
        val user = cleanUsername(username)
        if (password.isEmpty()) throw MeetError.Message(passwordMissing)
        if (password.codePointCount(0, password.length) > passwordMax)
            throw MeetError.Message(passwordTooLong)
        val dict = sortedMapOf<String, Any>(
            "username" to user,
            "password" to password,
            "platform" to platform
        )
        cleanLabel(label).let { if (it.isNotEmpty()) dict["label"] = it }
        return JSONSerialization.data(dict)
    }

    fun request(org: Org, username: String, password: String, label: String): Request =
        Request.Builder()
            .url(org.signInURL)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(body(org, username, password, label).toRequestBody("application/json".toMediaType()))
            .build()

    // ── The answer ─────────────────────────────────────────────────────────────────────────────

    /** The invite code, the organization's name and the server's `approval` mode. */
    data class Answer(val code: String, val name: String, val approval: String)

    /**
     * Read the answer. Any status but 200 becomes MeetError.Http with words from [refusal]; a 200
     * without a usable code is unreadable.
     */
    fun answer(status: Int, data: ByteArray): Answer {
        val doc = if (data.size <= 262_144) JSONSerialization.dictionary(data) else null

        if (status != 200) throw MeetError.Http(status, refusal(status, doc))

        val code = doc?.str("code")
        val usable = doc != null && doc.bool("ok") == true &&
            code != null && InviteCode.looksLikeCode(code)
        if (!usable) throw MeetError.Message(unreadable)

        val text = code as String
        return Answer(
            code = text.trim(),
            name = (doc?.str("name") ?: "").trim(),
            approval = if (doc?.str("approval") == "auto") "auto" else "queue"
        )
    }

    private fun refusal(status: Int, doc: Map<String, Any>?): String {
        // A redirect is never followed.
        if (status in 300..399) return redirected

        // The server's own sentence is used when it has one without control characters.
        val reason = doc?.str("error") ?: ""
        val cleaned = reason.trim()
        if (cleaned.isNotEmpty() && !cleaned.hasControl()) return cleaned.take(errorMax)

        return when (status) {
            401 -> wrong
            423 -> locked
            429 -> tooMany
            404 -> noSignIn
            502 -> serverDown
            else -> "The sign-in did not work (HTTP $status). Try again later."
        }
    }

    /** The longest server error sentence shown. */
    const val errorMax = 300

    const val maxBody = 4_096

    // ── Words for a dead address ───────────────────────────────────────────────────────────────

    /**
     * Words for a failure that left no answer: an unknown host, a timeout, a failed secure
     * connection, no network, or an unreachable organization.
     */
    fun networkWords(error: Throwable, org: Org): String {
        val message = error.message ?: ""
        return when {
            error is UnknownHostException ->
                "${org.text} cannot be found. Check the organization."
            error is SocketTimeoutException ||
                (error is InterruptedIOException && message.contains("timeout")) ->
                "The connection timed out. Check the organization and try again."
            error is SSLException ||
                error.cause is CertificateException ->
                "The secure connection to ${org.text} failed. Check the organization."
            (error is ConnectException || error is NoRouteToHostException) &&
                message.contains("ENETUNREACH") ->
                "Not connected right now. Try again when you are back online."
            else -> "${org.text} cannot be reached. Check the connection and try again."
        }
    }

    /** The title while an automatically approved device is set up. */
    const val settingUp = "Setting up this phone"

    /**
     * The title for the waiting screen: auto approval sets up, no approval named waits for the
     * issuer, anything else waits for an administrator.
     */
    fun waitingTitle(approval: String?, issuer: String): String = when (approval) {
        "auto" -> settingUp
        null -> "Waiting for ${issuer.ifEmpty { "your organizer" }} to approve this phone"
        else -> waiting
    }

    fun waitingNote(approval: String?): String =
        if (approval == "auto") autoNote else adminNote

    // ── Links ──────────────────────────────────────────────────────────────────────────────────

    /** lucidmeet://signin?org=host:port&username=alice */
    data class Link(val org: String, val username: String)

    /** A signin link, or null for anything else. Invalid fields come back empty. */
    fun link(url: String): Link? {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "lucidmeet") return null
        if (uri.host?.lowercase() != "signin") return null
        if (!(uri.rawPath ?: "").let { it.isEmpty() || it == "/" }) return null

        val items = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map { pair ->
            val cut = pair.indexOf('=')
            val nameRaw = if (cut < 0) pair else pair.substring(0, cut)
            val valueRaw = if (cut < 0) "" else pair.substring(cut + 1)
            (ChatMeetingLink.percentDecode(nameRaw) ?: nameRaw) to
                ChatMeetingLink.percentDecode(valueRaw)
        }

        return Link(
            org = (items.firstOrNull { it.first == "org" }?.second)
                ?.let { try { org(it).text } catch (e: Exception) { null } } ?: "",
            username = (items.firstOrNull { it.first == "username" }?.second)
                ?.let { try { cleanUsername(it) } catch (e: Exception) { null } } ?: ""
        )
    }

    // ── Remembering ────────────────────────────────────────────────────────────────────────────

    /** What the organization field and username field start with. Never the password. */
    fun remembered(defaults: Defaults = Defaults.standard): Pair<String, String> =
        (defaults.string(orgKey) ?: "") to (defaults.string(usernameKey) ?: "")

    fun remember(org: Org, username: String, defaults: Defaults = Defaults.standard) {
        defaults.set(orgKey, org.text)
        defaults.set(usernameKey, username)
    }
}
