/*
 * Exception whose message is the name of its reason.
 */
package com.selbelor.meet.notify

class NotifyCacheError(val reason: Reason) : Exception(reason.name) {
    enum class Reason { tooBig, noContainer, noKey }
}
