package com.selbelor.meet.notify

/** Who owns call audio: the system call service ([callKit]) or the app itself ([app]).
 *  The owner is chosen once; [decide] is pure over the flag, country and override. */
enum class AudioOwner {
    callKit,
    app;

    companion object {
        const val buildFlag: Boolean = true

        @Volatile
        var current: AudioOwner = app
            private set
        @Volatile
        private var chosen: Boolean = false

        /** [callKit] only when the flag is set, the country is not CHN and there is no override; else [app]. */
        fun decide(flag: Boolean, country: String?, actAsIfNoCallKit: Boolean): AudioOwner =
            if (flag && country?.uppercase() != "CHN" && !actAsIfNoCallKit) AudioOwner.callKit else AudioOwner.app

        /** First call locks `current`; later calls return it unchanged. */
        @Synchronized
        fun choose(owner: AudioOwner): AudioOwner {
            // Once a choice is locked, later calls ignore their argument and return the stored
            // owner.
            if (chosen) return current
            chosen = true
            current = owner
            return current
        }

        /**
         * Leaves the lock set, so any later choose returns app.
         */
        internal fun fallBackToApp() {
            current = AudioOwner.app
        }

        /**
         * Clears the lock so the next choose takes effect again.
         */
        internal fun resetForTests() {
            chosen = false
            current = AudioOwner.app
        }
    }
}
