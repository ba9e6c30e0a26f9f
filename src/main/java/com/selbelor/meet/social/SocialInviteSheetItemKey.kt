package com.selbelor.meet.social

/**
 * Adapts a per-item key function into an index lookup over items.
 */
class SocialInviteSheetItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
