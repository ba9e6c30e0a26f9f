package com.selbelor.meet.docs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.selbelor.meet.core.JSONSerialization
import java.lang.ref.WeakReference

// Holds the DocsBridge weakly so the registered listener does not keep it alive.
// If the bridge is gone, a message carrying an id is answered with {ok:false}.
internal class DocsBridgeProxy(
    target: DocsBridge,
) : WebViewCompat.WebMessageListener {
    private val target = WeakReference(target)

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        val bridge = target.get()
        if (bridge == null) {
            // Without a bridge the data is parsed only to find a whole-number id; absent data, or
            // no usable id, means no reply is sent.
            val id = (message.data?.let { JSONSerialization.dictionary(it.encodeToByteArray()) }
                ?: emptyMap<String, Any?>()).let { DocsBridgeParse.whole(it["id"]) }
            if (id != null) {
                replyProxy.postMessage(
                    JSONSerialization.string(mapOf("id" to id, "reply" to mapOf("ok" to false))),
                )
            }
            return
        }
        bridge.onPostMessage(message.data, isMainFrame, sourceOrigin.toString().trimEnd('/'), replyProxy)
    }
}
