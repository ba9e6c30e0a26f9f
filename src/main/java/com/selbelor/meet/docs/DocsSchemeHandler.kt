/*
 * Serves the bundled editor files to a WebView through WebViewAssetLoader. handle looks up the
 * request path in DocsWebFiles, reads the asset bytes, drops a lucid-docs file whose SHA-256
 * differs from the pinned hash, rewrites HTML for the asset origin, and wraps the body with fixed
 * headers. loader registers this handler under the docs prefix, and blocked builds an empty 403
 * response for callers to return.
 */
package com.selbelor.meet.docs

import android.content.Context
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import com.selbelor.meet.chate2ee.ChatE2EE

import java.io.ByteArrayInputStream

/** Serves the bundled editor assets from APK assets under
 *  https://appassets.androidplatform.net/docs/. Unknown names and a bundle
 *  hash mismatch yield no response. */
class DocsSchemeHandler(private val context: Context) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        // The loader passes the path after the prefix, so "editor.js" becomes the key
        // "/editor.js"; a null return leaves the request unserved.
        val file = DocsWebFiles.files["/$path"] ?: return null
        val bytes = DocsWebFiles.read(file, context) ?: return null
        // The hash is checked on every request rather than taken from the cached bundleIntact.
        if (file.name == "lucid-docs" &&
            ChatE2EE.hex(ChatE2EE.sha256(bytes)) != DocsWebFiles.bundleSHA256
        ) return null
        val body =
            if (file.ext == "html") {
                DocsWebFiles.servedHTML(bytes)
            } else {
                bytes
            }
        // The Content-Type header keeps the charset, while the mime argument has it stripped.
        return WebResourceResponse(
            file.mime, "utf-8", 200, "OK",
            mapOf(
                "Content-Type" to file.type,
                "Content-Length" to body.size.toString(),
                "Content-Security-Policy" to DocsWebFiles.androidCsp,
                "X-Content-Type-Options" to "nosniff",
                "Cache-Control" to "no-store",
            ),
            ByteArrayInputStream(body)
        )
    }

    companion object {
        /**
         * With HTTP disallowed, only https URLs on the domain reach this handler.
         */
        fun loader(context: Context): WebViewAssetLoader = WebViewAssetLoader.Builder()
            .setDomain(DocsWebFiles.domain)
            .setHttpAllowed(false)
            .addPathHandler(DocsWebFiles.prefix, DocsSchemeHandler(context))
            .build()

        fun blocked(): WebResourceResponse = WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0))
        )
    }
}
