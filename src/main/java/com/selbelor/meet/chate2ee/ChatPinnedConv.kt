package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/** A pinned conversation entry, tagged with its encryption status and `since` value. */
@Serializable
data class ChatPinnedConv(
    var encrypted: Boolean,
    var since: Double,
)
