/*
 * Holds the fixed list of quick emoji that the picker offers.
 */
package com.selbelor.meet.chat

internal object ChatEmojiPicker {
    val usual = listOf(
        "👍", "❤️", "😂", "😮", "😢", "🎉", "👏", "🙏",
        "🔥", "✅", "👀", "💯",
    )
}
