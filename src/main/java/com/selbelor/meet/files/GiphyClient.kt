package com.selbelor.meet.files

import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.ServiceSession
import com.selbelor.meet.core.TransportPolicy
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The API key lives in the secure store. Only GIPHY hosts carry anything the app will fetch,
 * so a swapped response can't point anywhere else. */
class GiphyClient {
    /**
     * Reads the cached flow value rather than the store, so it only changes when setKey runs.
     */
    val hasKey: Boolean get() = _hasKey.value

    private val _hasKey = MutableStateFlow(loadKey() != null)
    val hasKeyFlow: StateFlow<Boolean> = _hasKey.asStateFlow()

    fun setKey(key: String?) {
        // Null or whitespace-only input such as "  " trims to "" and deletes the stored key
        // instead of saving it.
        val k = key?.trim().orEmpty()
        if (k.isEmpty()) SecureStore.shared.remove(service, account)
        else SecureStore.shared.setData(k.encodeToByteArray(), service, account)
        // Re-reads the store so the flow reflects what was actually saved.
        _hasKey.value = loadKey() != null
    }

    suspend fun search(q: String): List<Gif> {
        // The key is loaded on every call, so a key set through setKey applies to the next search.
        val key = loadKey() ?: throw GiphyError.noKey
        val url = (standIn?.newBuilder() ?: HttpUrl.Builder().scheme("https").host("api.giphy.com")).encodedPath("/v1/gifs/search")
            .addQueryParameter("api_key", key).addQueryParameter("q", q)
            .addQueryParameter("limit", "24").addQueryParameter("rating", "g")
            .build()

        val answer = session.data(url.toString())
        if (answer.response.code != 200) throw GiphyError.status(answer.response.code)
        val json = JSONSerialization.dictionary(answer.data)
        val out = mutableListOf<Gif>()
        // A missing or non-list "data" field gives an empty result instead of an error.
        for (item in (json?.get("data") as? List<*>).orEmpty()) {
            val m = item as? Map<*, *> ?: continue
            val images = m["images"] as? Map<*, *>
            val id = m["id"] as? String ?: continue
            // Items without an id, or without a downsized or original URL, are skipped.
            val fixed = urlFor(images, "downsized")
                ?: urlFor(images, "original")
                ?: continue
            // The whole item is dropped if its main URL fails allowed.
            if (!allowed(fixed)) continue
            val thumb = urlFor(images, "fixed_width_small") ?: urlFor(images, "fixed_width") ?: fixed
            // A thumbnail that fails allowed falls back to the main URL.
            out.add(Gif(id, m["title"] as? String ?: "", if (allowed(thumb)) thumb else fixed, fixed))
        }
        return out
    }

    suspend fun fetch(url: String): ByteArray {
        if (!allowed(url)) throw GiphyError.badHost
        val answer = try {
            session.data(url)
        } catch (e: java.io.IOException) {
            // Only an IOException with exactly this message becomes badHost; any other is
            // rethrown.
            if (e.message == "Bad server response") throw GiphyError.badHost
            throw e
        }
        if (answer.response.code != 200) throw GiphyError.status(answer.response.code)
        // The final URL after any redirect must still be a GIPHY media host
        if (!allowed(answer.response.request.url)) throw GiphyError.badHost
        return answer.data
    }

    suspend fun fetch(gif: Gif): Pair<ByteArray, String> {
        val data = fetch(gif.url)
        return data to gif.title
    }

    private fun urlFor(images: Map<*, *>?, rendition: String): String? {
        val url = ((images?.get(rendition) as? Map<*, *>)?.get("url") as? String) ?: return null
        // toHttpUrlOrNull rejects strings that aren't http or https URLs, so those renditions
        // count as absent.
        return if (url.toHttpUrlOrNull() != null) url else null
    }

    sealed class GiphyError(message: String) : Exception(message) {
        object noKey : GiphyError("Add a GIPHY key first.")
        class status(val code: Int) : GiphyError("GIPHY answered $code.")
        object badHost : GiphyError("That GIF is not on a GIPHY server.")
    }

    companion object {
        const val service = "com.selbelor.LucidMeet.giphy"
        const val account = "api-key"
        val shared: GiphyClient by lazy { GiphyClient() }

        fun loadKey(): String? {
            val bytes = SecureStore.shared.data(service, account) ?: return null
            // Empty stored bytes count as no key.
            return bytes.decodeToString().takeIf { it.isNotEmpty() }
        }

        /** Defaults key naming an https origin (e.g. "https://localhost:8443") that answers in
         *  GIPHY's place, API and media both, such as the tests' stand-in. Unset, GIPHY is used. */
        const val standInKey = "giphy.stand-in"
        /**
         * Read on every access, so a change takes effect without a restart; an unparseable value
         * gives null.
         */
        val standIn: HttpUrl? get() = Defaults.standard.string(standInKey)?.toHttpUrlOrNull()

        // api.giphy.com for the API, i.giphy.com and mediaN.giphy.com for media.
        fun host(h: String): Boolean = h == "api.giphy.com" || mediaHost(h)
        fun allowed(url: String): Boolean = TransportPolicy.allows(url, ::mediaHost)
        fun allowed(url: HttpUrl): Boolean = TransportPolicy.allows(url, ::mediaHost)
        /**
         * The length check keeps the substring in range: "media3.giphy.com" leaves "3", which is
         * all digits. "media.giphy.com" leaves an empty middle, which also passes.
         */
        fun mediaHost(h: String): Boolean =
            h == "i.giphy.com" || h == standIn?.host ||
                (h.startsWith("media") && h.endsWith(".giphy.com") && h.length >= 15 &&
                    h.substring(5, h.length - 10).all { it.isDigit() })

        val session by lazy { ServiceSession(15L, ::host) }
    }
}
