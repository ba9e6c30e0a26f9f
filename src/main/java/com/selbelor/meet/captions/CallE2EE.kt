package com.selbelor.meet.captions

/** Third-party refusal check, installed through [shared]. */
interface CallE2EE {
    fun thirdPartyRefused(principal: String): Boolean
    fun thirdPartySentence(principal: String): String?

    /**
     * Volatile so an install on one thread is seen by readers on others; null means none
     * installed.
     */
    companion object { @Volatile var shared: CallE2EE? = null }
}
