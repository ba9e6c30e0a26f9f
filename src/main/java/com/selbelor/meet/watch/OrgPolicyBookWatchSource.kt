package com.selbelor.meet.watch

import com.selbelor.meet.chate2ee.OrgPolicy
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.MeetModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * WatchPolicySource fondé sur un OrgPolicyBook phone. [changes] émet à chaque nouvelle
 * version du livre. Le reste est délégué tel quel au livre.
 */
class OrgPolicyBookWatchSource(private val book: OrgPolicyBook) : WatchPolicySource {

    /**
     * Each book version emission becomes a bare Unit, dropping the version value itself.
     */
    override val changes: Flow<Unit> = book.versionFlow.map { }
    /**
     * Getters, not stored values: each read returns the book's current state.
     */
    override val ownOrg: String get() = book.ownOrg
    override val own: OrgPolicy? get() = book.own

    override fun attach(model: MeetModel) = book.attach(model)
}
