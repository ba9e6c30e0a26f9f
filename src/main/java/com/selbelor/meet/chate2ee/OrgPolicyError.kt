/*
 * An error carrying only its text, compared and hashed by that text.
 */
package com.selbelor.meet.chate2ee

class OrgPolicyError(val text: String) : Exception(text) {
    override fun toString(): String = text
    override fun equals(other: Any?): Boolean = other is OrgPolicyError && other.text == text
    override fun hashCode(): Int = text.hashCode()
}
