package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/** A chat notice of how many messages were shared / restored. */
@Serializable
data class ChatShareNotice(var id: String, var label: String, var at: Double, var restored: Boolean? = null)
