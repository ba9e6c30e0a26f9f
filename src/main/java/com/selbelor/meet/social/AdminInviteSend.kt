package com.selbelor.meet.social

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.getLocalizedDescription

/** Sends one invite. Clears name and email on success, shows the error otherwise, then clears busy. */
suspend fun sendAdminInvite(
    model: MeetModel,
    inviteName: MutableState<String>,
    inviteEmail: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        model.makePersonInvite(
            inviteName.value,
            inviteEmail.value,
        )
        inviteName.value = ""
        inviteEmail.value = ""
    } catch (e: Exception) {
        error.value = e.getLocalizedDescription()
    }
    busy.value = false
}
