/*
 * An exception whose words are its message; equal words mean equal errors.
 */
package com.selbelor.meet.docs

class DocsFormError(val words: String) : Exception(words) {
    override fun equals(other: Any?): Boolean = other is DocsFormError && other.words == words
    override fun hashCode(): Int = words.hashCode()
}
