package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.ChatCallE2EE
import com.selbelor.meet.chate2ee.OrgAIDeviceModel

/** Host services injected by the shell (notifications, call engine). */
object ChatHooks {
    /**
     * Volatile, so a hook the host sets on one thread is seen by readers on other threads; each
     * hook is null until set.
     */
    @Volatile var notify: ChatNotifyHooks? = null
    @Volatile var callEngine: ChatCallEngine? = null
    /** Organization AI device model; null until the host sets it. */
    @Volatile var onDeviceModel: OrgAIDeviceModel? = null
    /** Call E2EE binding; null when not set by the host. */
    @Volatile var callE2EE: ChatCallE2EE? = null
    /** Dispatcher for doc event payloads; null when not set by the host. */
    @Volatile var docsEvent: ((Map<String, Any?>) -> Unit)? = null
    /** Docs wipe callback; null when not set by the host. */
    @Volatile var docsWipe: (() -> Unit)? = null
}
