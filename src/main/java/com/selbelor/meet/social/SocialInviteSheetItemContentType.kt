/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package com.selbelor.meet.social

class SocialInviteSheetItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
