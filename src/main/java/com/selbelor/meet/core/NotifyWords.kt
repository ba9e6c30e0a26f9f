/*
 * Abstracts notification wording, building caller and missed text from the names passed in.
 */
package com.selbelor.meet.core

interface NotifyWords {
    fun callerNotice(name: String): String

    fun missed(sender: String, conv: String, convKind: String): NotifyText
}
