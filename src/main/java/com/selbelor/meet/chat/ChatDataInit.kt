package com.selbelor.meet.chat

import android.content.Context
import com.selbelor.meet.AppCore
import com.selbelor.meet.chate2ee.ChatE2EEBackings

/**
 * Process-lifetime data singletons for chat, bound to the application context by [install].
 */
object ChatDataInit {

    /**
     * Volatile so a context set on one thread is visible to readers on others.
     */
    @Volatile
    var context: Context? = null
        private set

    /** The per-process [ChatStore]. */
    val store: ChatStore by lazy { ChatStore() }

    /** Bind the application context and install the chat backings and account wipe. */
    fun install(context: Context) {
        // The application context is kept so no Activity is held for the process lifetime.
        this.context = context.applicationContext
        ChatE2EEBackings.install(context.applicationContext)
        // Register the chat account wipe with the app core.
        AppCore.shared.chatAccountWipe = com.selbelor.meet.chat.ChatAccountWipe
    }
}
