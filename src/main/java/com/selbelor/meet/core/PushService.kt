package com.selbelor.meet.core

// PushService is the push token lifecycle.
interface PushService {
    /** Attaches push handling to the model. */
    fun attach(model: MeetModel)

    /** Called on sign-out for the given session. */
    fun signOut(client: RelayClient?, session: String)
}
