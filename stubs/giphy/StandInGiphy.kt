/*
 * Stand-in for the GIPHY service, for the tests (not part of the app). It listens on 127.0.0.1
 * only, over HTTPS with a certificate for "localhost" from [stubs.PublicTrust], as a public site
 * is certified, and searches a few local items:
 *
 * - GET /v1/gifs/search?api_key&q&limit&rating: the items whose title holds every word of q
 *   (any case), at most limit, as {data:[{id, title, images:{downsized, original,
 *   fixed_width_small: {url}}}], meta:{status, msg}}, the shape files.GiphyClient reads. A
 *   wrong api_key is answered with 401 {message}.
 * - GET /media/<id>.gif: that item's GIF (a small one-colour picture).
 *
 * One item, "Cat from elsewhere", names its pictures on media.example.com, not on a GIPHY host,
 * so the app's host check refuses it. Point the app at a stand-in with
 * Defaults.standard[GiphyClient.standInKey] = standIn.url and give it [key] through
 * GiphyClient.setKey. Start one with StandInGiphy() and stop it with close().
 */
package stubs.giphy

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import stubs.PublicTrust

class StandInGiphy(val key: String = "stand-in-giphy-key") : PublicTrust.Site("stand-in-giphy") {
    /** One local item: its id, title, the RGB colour of its picture, and where its pictures are. */
    class Item(val id: String, val title: String, val rgb: Int, val origin: String? = null)

    val items = listOf(
        Item("cat-wave", "Cat waving hello", 0xF4A460),
        Item("dog-dance", "Dog dancing", 0x8B4513),
        Item("party-parrot", "Party parrot", 0x32CD32),
        Item("thumbs-up", "Thumbs up", 0xFFD700),
        Item("elsewhere", "Cat from elsewhere", 0x4682B4, origin = "https://media.example.com"),
    )

    /** A 1×1 GIF89a picture in [rgb]. */
    fun gif(rgb: Int): ByteArray = byteArrayOf(
        0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
        (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B,
    )

    private fun search(q: String, limit: Int): JsonObject {
        val words = q.lowercase(Locale.ROOT).split(" ").filter { it.isNotEmpty() }
        val found = items.filter { item -> words.isNotEmpty() && words.all { it in item.title.lowercase(Locale.ROOT) } }.take(limit)
        val data = found.map { item ->
            val picture = JsonObject(mapOf("url" to JsonPrimitive("${item.origin ?: url}/media/${item.id}.gif")))
            JsonObject(mapOf(
                "id" to JsonPrimitive(item.id), "title" to JsonPrimitive(item.title),
                "images" to JsonObject(mapOf("downsized" to picture, "original" to picture, "fixed_width_small" to picture)),
            ))
        }
        return JsonObject(mapOf("data" to JsonArray(data),
            "meta" to JsonObject(mapOf("status" to JsonPrimitive(200), "msg" to JsonPrimitive("OK")))))
    }

    override fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val path = ex.requestURI.path
        val (status, type, body) = when {
            ex.requestMethod != "GET" -> Triple(405, "application/json", """{"message":"Method not allowed"}""".toByteArray())
            path == "/v1/gifs/search" && query["api_key"] != key ->
                Triple(401, "application/json", """{"message":"Unauthorized"}""".toByteArray())
            path == "/v1/gifs/search" ->
                Triple(200, "application/json", search(query["q"] ?: "", query["limit"]?.toIntOrNull() ?: 25).toString().toByteArray())
            path.startsWith("/media/") && path.endsWith(".gif") ->
                items.firstOrNull { it.origin == null && path == "/media/${it.id}.gif" }
                    ?.let { Triple(200, "image/gif", gif(it.rgb)) }
                    ?: Triple(404, "application/json", """{"message":"Not found"}""".toByteArray())
            else -> Triple(404, "application/json", """{"message":"Not found"}""".toByteArray())
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

}
