package com.selbelor.meet.watch

import com.selbelor.meet.chate2ee.OrgPolicy
import com.selbelor.meet.core.MeetModel
import kotlinx.coroutines.flow.Flow

/** Source of the organisation policy the watch surface applies. */
interface WatchPolicySource {
    fun attach(model: MeetModel)

    /** Emits when the policy may have changed. */
    val changes: Flow<Unit>

    /**
     * Current policy; re-read after each `changes` emission, since it may differ.
     */
    val own: OrgPolicy?

    val ownOrg: String
}
