/*
 * A closed set of chat destinations: object cases carry no data, while data-class cases carry a
 * key, number, root or text and compare by value.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConvKey

sealed class ChatRoute {
    data object Browse : ChatRoute()
    data object NewChat : ChatRoute()
    data object NewSms : ChatRoute()
    data class Sms(val number: String) : ChatRoute()
    data class Conversation(val key: ChatConvKey) : ChatRoute()
    data class Info(val key: ChatConvKey) : ChatRoute()
    /**
     * Two Thread routes are equal only when both key and root match.
     */
    data class Thread(val key: ChatConvKey, val root: String) : ChatRoute()
    data class SearchIn(val key: ChatConvKey) : ChatRoute()
    data class Search(val text: String) : ChatRoute()
}
