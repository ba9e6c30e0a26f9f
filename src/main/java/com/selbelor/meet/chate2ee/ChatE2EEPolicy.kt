package com.selbelor.meet.chate2ee

/** Admin policy for chat end-to-end encryption, read from [ChatE2EEBackings.managed]. */
object ChatE2EEPolicy {
    /** True when the managed `chat_e2ee` setting is `required`. */
    val required: Boolean
        get() = ChatE2EEBackings.managed.string("chat_e2ee") == "required"
}
