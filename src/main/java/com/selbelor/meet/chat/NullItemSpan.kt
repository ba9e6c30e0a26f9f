/*
 * Ignores its argument and returns null for any item passed in.
 */
package com.selbelor.meet.chat

object NullItemSpan : Function1<Any?, Nothing?> {
    override fun invoke(
        p1: Any?,
    ): Nothing? {
        return null
    }
}
