package com.selbelor.meet.social

import com.selbelor.meet.core.MeetModel

/** Reloads the admin approvals that are still pending. */
suspend fun refreshAdminPending(model: MeetModel) {
    model.loadAdminPending()
}
