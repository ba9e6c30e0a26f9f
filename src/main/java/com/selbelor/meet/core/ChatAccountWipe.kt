package com.selbelor.meet.core

/** Hook run to wipe the account's chat state. */
interface ChatAccountWipe {
    fun run()
}
