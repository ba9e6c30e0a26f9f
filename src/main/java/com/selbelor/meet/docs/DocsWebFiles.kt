/*
 * Holds the constants, file table and helpers for the bundled editor. resolve maps a URL to its
 * File, read loads that file's bytes from the APK assets, bundleIntact compares the bundle's hash
 * once, and servedHTML adapts the HTML to the Android origin. install must run before read is
 * called with the default context, or before bundleIntact is first read. Otherwise read returns
 * null, and bundleIntact stays false for good because lazy caches its first result.
 */
package com.selbelor.meet.docs

import android.content.Context

import com.selbelor.meet.chate2ee.ChatE2EE

import java.net.URI

object DocsWebFiles {
    const val scheme = "lucid-docs"
    const val host = "app"
    const val domain = "appassets.androidplatform.net"
    const val prefix = "/docs/"
    const val origin = "https://$domain"
    const val iosEntry = "$scheme://$host/editor.html"
    const val entry = "$origin$prefix" + "editor.html"

    const val bundleSHA256 =
        "1161a0a47fbdc92cf79363ca3ebd7e9200258f92207c3ac97c1b6d7155860ec7"

    // URL schemes treated as blocked.
    val blockedSchemes = setOf("http", "https", "ws", "wss")

    const val csp =
        "default-src 'none'; " +
            "script-src $scheme:; " +
            "style-src $scheme: 'unsafe-inline'; " +
            "img-src $scheme: data:; " +
            "font-src $scheme:; " +
            "connect-src 'none'; " +
            "media-src 'none'; " +
            "object-src 'none'; " +
            "frame-src 'none'; " +
            "worker-src 'none'; " +
            "form-action 'none'; " +
            "base-uri 'none'"
    val androidCsp = csp.replace("$scheme:", origin)

    data class File(val name: String, val ext: String, val type: String) {
        /** Path of the file inside the APK assets. */
        val assetPath: String get() = "docs/$name.$ext"
        // For "text/html; charset=utf-8" this yields "text/html".
        val mime: String get() = type.substringBefore(";")
    }

    /**
     * Keys are paths relative to the prefix, with a leading slash. Three entries share the name
     * "editor" and differ only by ext.
     */
    val files =
        mapOf(
            "/editor.html" to File("editor", "html", "text/html; charset=utf-8"),
            "/editor.js" to File("editor", "js", "text/javascript; charset=utf-8"),
            "/editor.css" to File("editor", "css", "text/css; charset=utf-8"),
            "/lucid-docs.mjs" to File("lucid-docs", "mjs", "text/javascript; charset=utf-8"),
        )

    @Volatile
    private var appContext: Context? = null
    val context: Context? get() = appContext

    /** Stores the application context used by default for reads. */
    fun install(context: Context) {
        // Keeps the application context rather than the context the caller passed in.
        appContext = context.applicationContext
    }

    /** Maps an asset-loader URL to its bundled file, or null if it is not one. */
    fun resolve(url: String): File? {
        val parsed = try {
            URI(url)
        } catch (_: Exception) {
            // A malformed URL yields null instead of throwing.
            return null
        }
        // Port -1 means no port was written, so even an explicit ":443" is rejected, along with
        // any user info, query or fragment.
        if (parsed.scheme != "https" ||
            parsed.host != domain ||
            parsed.rawUserInfo != null ||
            parsed.port != -1 ||
            parsed.rawQuery != null ||
            parsed.rawFragment != null
        ) {
            return null
        }
        val path = parsed.rawPath ?: return null
        if (!path.startsWith(prefix)) return null
        // "/docs/editor.js" maps to "/editor.js". "/docs/" or nested paths such as
        // "/docs/a/editor.js" find no key and give null.
        return files["/" + path.removePrefix(prefix)]
    }

    fun read(f: File, context: Context? = appContext): ByteArray? = try {
        // A null context gives null, and a missing asset throws, which is caught below as null.
        context?.assets?.open(f.assetPath)?.use { it.readBytes() }
    } catch (_: Exception) {
        null
    }

    /** Whether the bundled lucid-docs.mjs matches the pinned hash. Computed once. */
    val bundleIntact: Boolean by lazy {
        val bytes = read(files.getValue("/lucid-docs.mjs"))
            ?: return@lazy false
        ChatE2EE.hex(ChatE2EE.sha256(bytes)) == bundleSHA256
    }

    /** Rewrites the HTML's CSP and bundle URLs for the Android asset origin. */
    fun servedHTML(raw: ByteArray): ByteArray =
        raw.decodeToString()
            .replace(csp, androidCsp)
            .replace("$scheme://$host/", "$origin$prefix")
            .encodeToByteArray()
}
