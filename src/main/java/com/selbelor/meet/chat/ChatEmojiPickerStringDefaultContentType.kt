package com.selbelor.meet.chat

// Default content type for plain emoji grid cells: none.
internal object ChatEmojiPickerStringDefaultContentType : (String) -> Any? {
    /**
     * Returning null gives every plain emoji cell the same content type.
     */
    override fun invoke(item: String): Any? = null
}
