package com.selbelor.meet.call

/** Shared holder for the system-call integration. */
object CallSystemHooks {
    @Volatile var telecom: CallTelecomAudio? = null
    @Volatile var engine: CallEngineControl? = null
}
