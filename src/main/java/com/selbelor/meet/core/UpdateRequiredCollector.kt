/*
 * Collects UpdateRequired values from a flow and stores the latest one in model.updateRequired.
 */
package com.selbelor.meet.core

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateRequiredCollector<T>(private val model: MeetModel) : FlowCollector<UpdateRequired> {
    override suspend fun emit(value: UpdateRequired) {
        model.updateRequired.value = value
    }
}
