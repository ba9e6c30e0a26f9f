package com.selbelor.meet.chat

import android.content.Context
import com.selbelor.meet.docs.DocsChat
import com.selbelor.meet.docs.DocsJournalStore
import com.selbelor.meet.docs.DocsWebFiles

/** Wires the docs module to the chat. */
object DocsInit {
    /**
     * Calling this again replaces each hook and provider rather than adding to them.
     */
    fun install(context: Context) {
        DocsWebFiles.install(context)
        // the docs module reads the live chat store through this provider.
        DocsChat.provider = { ChatStore.current?.let { ChatDocsChat(it) } }
        // chat docs events and wipes are forwarded to the docs stores.
        ChatHooks.docsEvent = { ev -> ChatDocsStore.shared.handleEvent(ev) }
        ChatHooks.docsWipe = { DocsJournalStore.shared.wipe() }
    }
}
