/*
 * A suspending call that returns the supported translation languages.
 */
package com.selbelor.meet.chat

suspend fun loadChatTranslateLanguages(): List<String> = ChatTranslateLanguages.supported()
