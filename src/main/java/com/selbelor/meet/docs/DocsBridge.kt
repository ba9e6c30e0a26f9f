package com.selbelor.meet.docs

import androidx.webkit.JavaScriptReplyProxy
import com.selbelor.meet.core.JSONSerialization
import java.lang.ref.WeakReference

/**
 * Native side of the Docs editor bridge.
 *
 * Only main-frame messages from the app-assets origin are parsed; anything else is logged as
 * `bridge_frame` and answered with `{ok: false}`. A payload that fails to parse is logged as
 * `bridge_<code>` (with one `changeUnreadable` if it was a change) and any other failure is
 * answered with `{ok: false}` silently.
 *
 * While [holdReplies] is set, `change` replies are held ([heldCount]); [releaseOne] releases
 * one, oldest first.
 */
internal class DocsBridge(session: DocsEditSession?) {
    companion object {
        const val androidObject = "lucidDocsAndroid"

        const val name = "lucidDocs"
    }

    /** The session whose handler decides. Held weakly. */
    private var sessionRef: WeakReference<DocsEditSession> = WeakReference(session)
    var session: DocsEditSession?
        get() = sessionRef.get()
        set(value) {
            sessionRef = WeakReference(value)
        }

    /** While set, a `change` reply is captured rather than sent. */
    var holdReplies: Boolean = false

    /** One held `change` reply: the result to answer and the closure that delivers it. */
    private val held = ArrayList<Pair<Map<String, Any?>, (Map<String, Any?>) -> Unit>>()
    val heldCount: Int get() = held.size

    /** Receive one message. [isMainFrame] and [origin] come from the provider. [reply] returns
     * the result once the handler finishes; a `change` reply is held while [holdReplies] is set. */
    fun didReceive(body: Any?, isMainFrame: Boolean, origin: String, reply: (Map<String, Any?>) -> Unit) {
        val reject = mapOf<String, Any?>("ok" to false)
        var isChange = false
        // Exact string match: a trailing slash, another scheme or a subframe is rejected before
        // the payload is parsed.
        if (!isMainFrame || origin != "https://appassets.androidplatform.net") {
            DocsLog.code("bridge_frame")
            reply(reject)
            return
        }
        val result: Map<String, Any?> = try {
            val message = DocsBridgeParse.parse(body)
            // Set only after a successful parse, so an unreadable change is never held and its
            // reject goes out at once.
            isChange = message is DocsInbound.Change
            // A session that has been collected yields a reject.
            session?.handle(message) ?: reject
        } catch (e: DocsBridgeError) {
            // Contract violation, not a crash: one code, no content. A change we could not even
            // form is reported to the session.
            DocsLog.code("bridge_${e.code}")
            // Parsing failed, so the raw body is checked directly to tell whether it was meant as
            // a change.
            if ((body as? Map<*, *>)?.get("t") == "change") {
                session?.changeUnreadable(e.code)
            }
            reject
        } catch (_: Exception) {
            reject
        }
        // Replies that are not changes bypass the hold and keep their order relative to each
        // other.
        if (holdReplies && isChange) held += result to reply else reply(result)
    }

    /** Release one held `change` reply. FIFO — head first. */
    fun releaseOne() {
        if (held.isEmpty()) return
        // Index 0 is the oldest, so releases follow arrival order.
        val (r, sender) = held.removeAt(0)
        sender(r)
    }

    /**
     * Message receive shim. The payload is framed as `{id, body}`; the `id` is echoed on the
     * reply so the JS side can route it to the right request. A missing or non-whole `id`
     * drops the message with `bridge_shape` and no reply.
     */
    fun onPostMessage(data: String?, isMainFrame: Boolean, origin: String, proxy: JavaScriptReplyProxy) {
        val obj = data?.let { JSONSerialization.dictionary(it.encodeToByteArray()) }
        val id = DocsBridgeParse.whole(obj?.get("id"))
        // Without an id the JS side cannot route a reply, so none is sent.
        if (obj == null || id == null) { DocsLog.code("bridge_shape"); return }
        didReceive(obj["body"], isMainFrame, origin) { result ->
            try { proxy.postMessage(JSONSerialization.string(mapOf("id" to id, "reply" to result))) } catch (_: Exception) { DocsLog.code("reply_failed") }
        }
    }
}
