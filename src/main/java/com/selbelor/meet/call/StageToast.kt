package com.selbelor.meet.call

import java.util.UUID

/** A feedback toast: text with an optional action title and action.
 * [id] is unique per toast so the view can tell toasts apart. */
class StageToast(val text: String, val actionTitle: String? = null, val action: (() -> Unit)? = null) {
    /**
     * Random per instance, so two toasts with identical text and action still differ.
     */
    val id: UUID = UUID.randomUUID()
}
