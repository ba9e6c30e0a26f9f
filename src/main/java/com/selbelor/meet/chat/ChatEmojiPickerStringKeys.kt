/*
 * Turns a per-string key function into an index-based key lookup.
 */
package com.selbelor.meet.chat

private class ChatEmojiPickerStringKeys(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
