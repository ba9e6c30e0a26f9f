/*
 * A no-argument callback that pushes an SMS route built from the thread's number.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.SmsThread

internal class OpenSmsThread(private val push: (ChatRoute) -> Unit, private val thread: SmsThread) : () -> Unit {
    override fun invoke() = push(ChatRoute.Sms(thread.number))
}
