package com.selbelor.meet.chat

/** Runs a finishing action at most once, however many stops happen. */
class ClipOnce {
    private val lock = Any()
    private var done = false

    /** Run [block] unless a previous [run] already did. */
    fun run(block: () -> Unit) {
        // The flag is read and set under one lock, so exactly one caller wins. The block itself
        // runs outside the lock.
        val first = synchronized(lock) {
            val already = done
            done = true
            !already
        }
        if (first) block()
    }
}
