/*
 * Serializable record of one call with its title, since value, people count and mute flag.
 */
package com.selbelor.meet.watch

import kotlinx.serialization.Serializable

@Serializable
data class WatchCall(
    val id: String,
    val title: String,
    val since: Long,
    val people: Int,
    val muted: Boolean,
)
