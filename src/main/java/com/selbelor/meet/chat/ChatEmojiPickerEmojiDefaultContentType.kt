package com.selbelor.meet.chat

// Default content type for custom emoji grid cells: none.
internal object ChatEmojiPickerEmojiDefaultContentType : (ChatCustomEmoji) -> Any? {
    /**
     * Returning null gives every custom emoji cell the same content type.
     */
    override fun invoke(item: ChatCustomEmoji): Any? = null
}
