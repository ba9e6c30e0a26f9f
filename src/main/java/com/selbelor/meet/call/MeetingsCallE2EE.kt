package com.selbelor.meet.call

/** Exposes the call's guest rules through the captions module's E2EE interface. */
object MeetingsCallE2EE : com.selbelor.meet.captions.CallE2EE {
    /**
     * A principal without guest rules is never refused.
     */
    override fun thirdPartyRefused(principal: String): Boolean =
            CallE2EE.shared.guestRules(principal)?.thirdPartyRefused == true

    override fun thirdPartySentence(principal: String): String? {
        val rules = CallE2EE.shared.guestRules(principal) ?: return null
        // Null when the principal has no guest rules.
        return rules.thirdPartySentence(CallE2EE.shared.guestName(principal))
    }
}
