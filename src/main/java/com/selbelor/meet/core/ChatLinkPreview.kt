package com.selbelor.meet.core

import kotlinx.serialization.Serializable

/** A link preview card. Only https URLs are accepted from incoming data. */
@Serializable
data class ChatLinkPreview(val url: String, val title: String, val description: String, val site: String) {
    fun getDict(): Map<String, Any> = mapOf("url" to url, "title" to title, "description" to description, "site" to site)

    companion object {
        // Caps title, description and site at 300 characters each; url is kept whole.
        fun make(url: String, title: String, description: String, site: String): ChatLinkPreview =
            ChatLinkPreview(url, title.take(300), description.take(300), site.take(300))

        fun from(value: Any?): ChatLinkPreview? {
            val dict = value as? Map<String, Any?> ?: return null
            val url = str(dict, "url")
            if (url == null || !url.startsWith("https://")) return null
            return ChatLinkPreview(url, str(dict, "title") ?: "", str(dict, "description") ?: "", str(dict, "site") ?: "")
        }
    }
}
