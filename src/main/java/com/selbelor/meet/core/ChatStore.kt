/*
 * Store contract for reading and appending activity entries and resolving principal display names.
 */
package com.selbelor.meet.core

interface ChatStore {
    val activity: List<ChatActivity>
    fun addActivity(kind: ChatActivity.Kind, title: String, detail: String, conv: ChatConvKey, room: String)
    fun displayName(principal: String): String
}
