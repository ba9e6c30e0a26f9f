package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

/** A call invite. */
@Serializable
data class WatchIncoming(val id: String, val from: String, val title: String)
