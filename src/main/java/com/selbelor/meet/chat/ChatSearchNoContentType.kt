/*
 * Gives every item a null content type, whatever it is.
 */
package com.selbelor.meet.chat

object ChatSearchNoContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
