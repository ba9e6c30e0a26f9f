package com.selbelor.meet.core

import com.selbelor.meet.AppCore
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatStore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Brings the relay connection up for work started from a notification while the app may be in
 * the background (an inline reply), and lets it go again afterwards. Holds are counted, so the
 * last one released decides.
 */
object NotifyConnect {
    private val holds = AtomicInteger(0)

    /**
     * Starts the model (once per process) and attaches the chat store when this phone is signed
     * in, so the store's relay can come up. Returns whether a hold was taken; hand it to
     * [release]. Signed out there is nothing to bring up and no hold.
     */
    fun ensure(): Boolean {
        val model = AppCore.shared.model
        if (model.phase.value != MeetModel.Phase.ready) return false
        holds.incrementAndGet()
        model.start()
        if (ChatStore.current == null) ChatDataInit.store.attach(model)
        return true
    }

    /** Drops a hold from [ensure]; the last one lets a backgrounded app wind its connection down. */
    fun release(held: Boolean) {
        if (!held) return
        if (holds.decrementAndGet() > 0) return
        if (MeetModel.processPhase() == ScenePhase.background) AppCore.shared.model.wentToBackground()
    }
}
