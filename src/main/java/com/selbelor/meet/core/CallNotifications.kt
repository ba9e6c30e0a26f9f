package com.selbelor.meet.core

/** Incoming-call notification card: [post] shows it, [withdraw] removes it. */
interface CallNotifications {
    fun requestAuthorizationOnce()
    fun install(model: MeetModel)
    fun post(call: IncomingInvite)
    fun withdraw(id: String)
}
