/*
 * Declares one method that passes a string-keyed message map onward.
 */
package com.selbelor.meet.docs

interface DocsPageLink {
    fun deliver(message: Map<String, Any?>)
}
