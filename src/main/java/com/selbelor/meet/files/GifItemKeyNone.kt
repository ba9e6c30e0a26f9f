package com.selbelor.meet.files

/**
 * A key function that ignores its input and always returns null.
 */
private object GifItemKeyNone : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
