/*
 * Outcome of OrgAIDevice.decide: run with an admission, refuse with a code and sentence, or
 * unavailable. code and sentence flatten these, giving empty strings for Run and "health" as
 * Unavailable's code.
 */
package com.selbelor.meet.chate2ee

sealed class OrgAIDeviceDecision {
    data class Run(val admission: AIAdmission) : OrgAIDeviceDecision()
    data class Refuse(val refuseCode: String, val refuseSentence: String) : OrgAIDeviceDecision()
    data class Unavailable(val why: String) : OrgAIDeviceDecision()

    val code: String
        get() = when (val d = this) {
            is Run -> ""
            is Refuse -> d.refuseCode
            is Unavailable -> "health"
        }
    val sentence: String
        get() = when (val d = this) {
            is Run -> ""
            is Refuse -> d.refuseSentence
            is Unavailable -> d.why
        }
}
