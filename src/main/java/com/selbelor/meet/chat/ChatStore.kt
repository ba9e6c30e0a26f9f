package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatSavedItem
import java.text.BreakIterator
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Serializers for persisted chat state. */
internal val dmLastSerializer = MapSerializer(String.serializer(), ChatLastCache.serializer())
internal val activitySerializer = ListSerializer(ChatActivity.serializer())
internal val savedSerializer = ListSerializer(ChatSavedItem.serializer())
internal val stringsSerializer = ListSerializer(String.serializer())
internal val scheduledSerializer = ListSerializer(ChatScheduledItem.serializer())
internal val remindersSerializer = ListSerializer(ChatReminder.serializer())
internal val timesSerializer = MapSerializer(String.serializer(), Double.serializer())

/**
 * Seconds since the epoch, with a fractional part.
 */
internal fun chatNow(): Double = System.currentTimeMillis() / 1000.0

/** Safe UTF-16 prefix of [n] visible characters (grapheme clusters) without splitting a surrogate. */
internal fun String.characterPrefix(n: Int): String {
    if (n <= 0) return ""
    // UTF-16 length is never less than the cluster count, so short strings already fit.
    if (length <= n) return this
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(this)
    var end = 0
    repeat(n) {
        end = iterator.next()
        // With fewer than n clusters, the whole string is returned.
        if (end == BreakIterator.DONE) return this
    }
    return substring(0, end)
}
