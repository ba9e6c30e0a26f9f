package com.selbelor.meet.docs

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.selbelor.meet.core.JSONSerialization

/**
 * The editor page of one open canvas or list. It owns the WebView that shows
 * [DocsWebFiles.entry], served from the APK assets through [DocsSchemeHandler.loader]; the
 * page's `lucidDocs` messages reach the session through [DocsBridgeProxy] and [DocsBridge], and
 * the session's messages reach the page through [deliver], as JSON text posted to the asset
 * origin only.
 *
 * Any request the loader does not serve is answered with [DocsSchemeHandler.blocked], so a
 * missing or altered bundle file never loads from anywhere else. Without an intact bundle no
 * page is loaded at all: the host logs `bundle_missing` and reports the page stopped, and the
 * session says so in its status text. A main-frame load failure or a lost render process is
 * reported the same way.
 */
class DocsWebHost(val session: DocsEditSession, val isList: Boolean) : DocsPageLink {
    /** Held here, because [DocsBridgeProxy] holds it only weakly. */
    private val bridge = DocsBridge(session)
    private var web: WebView? = null
    private var listening = false

    /**
     * The page's WebView, made with [context] on first use. Later calls return the same view,
     * taken off its old parent, so the page survives a recomposition.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun view(context: Context): WebView {
        web?.let { (it.parent as? ViewGroup)?.removeView(it); return it }
        val loader = DocsSchemeHandler.loader(context)
        val view = WebView(context)
        web = view
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
                loader.shouldInterceptRequest(request.url) ?: DocsSchemeHandler.blocked()

            // The page never navigates; its links come through the bridge.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) stopped("page_http_${errorResponse.statusCode}")
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) stopped("page_load_failed")
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Handled here, so the app goes on without this page.
                stopped("page_gone")
                teardown()
                return true
            }
        }
        if (!DocsWebFiles.bundleIntact) {
            stopped("bundle_missing")
            return view
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            stopped("bridge_unsupported")
            return view
        }
        WebViewCompat.addWebMessageListener(view, DocsBridge.name, setOf(DocsWebFiles.origin), DocsBridgeProxy(bridge))
        listening = true
        // Attached before loading, so the open that answers the page's ready finds this page.
        session.attach(this)
        view.loadUrl(DocsWebFiles.entry)
        return view
    }

    /** Posts one session message to the page. Dropped when there is no page. */
    override fun deliver(message: Map<String, Any?>) {
        val view = web ?: return
        if (!listening) return
        WebViewCompat.postWebMessage(view, WebMessageCompat(JSONSerialization.string(message)), Uri.parse(DocsWebFiles.origin))
    }

    private fun stopped(code: String) {
        DocsLog.code(code)
        session.pageStopped()
    }

    /** Closes the page: the session forgets it and the WebView is destroyed. */
    fun teardown() {
        if (session.page === this) session.detach()
        bridge.session = null
        val view = web ?: return
        web = null
        if (listening) WebViewCompat.removeWebMessageListener(view, DocsBridge.name)
        listening = false
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }
}
