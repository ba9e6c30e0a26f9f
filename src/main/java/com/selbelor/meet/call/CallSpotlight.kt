package com.selbelor.meet.call

/**
 * Spotlight rules over a call's participant ids.
 */
object CallSpotlight {
    /** What's shown: the spotlighted id if present, else the pinned one, else who's speaking, else
     *  the first id. */
    fun focus(ids: List<String>, spotlight: String?, pinned: String?, speaker: String?): String? {
        // Order is priority; an id no longer present is skipped, e.g. spotlight "c" absent and
        // pinned "a" present gives "a".
        for (candidate in listOf<String?>(spotlight, pinned, speaker)) {
            if (candidate != null && candidate in ids) return candidate
        }
        // Null when ids is empty.
        return ids.firstOrNull()
    }

    /** Whether the spotlighted id is among the ids. */
    fun active(ids: List<String>, spotlight: String?): Boolean =
        spotlight != null && spotlight in ids

    /** The thumbnail strip: ids with the spotlighted id first; unchanged when it isn't present. */
    fun strip(ids: List<String>, spotlight: String?): List<String> {
        if (spotlight == null) return ids
        val i = ids.indexOf(spotlight)
        if (i < 0) return ids
        // Works on a copy, e.g. ["a","b","c"] with "c" gives ["c","a","b"].
        return ids.toMutableList().apply { removeAt(i); add(0, spotlight) }
    }

    /** The toast text: "<name> is in the spotlight" ("Someone" for an empty name), or
     *  "You are in the spotlight" for yourself. */
    fun toast(name: String, isMe: Boolean): String =
        if (isMe) "You are in the spotlight" else "${name.ifEmpty { "Someone" }} is in the spotlight"
}
