/*
 * Immutable endpoint record; data-class equality compares id, name and type.
 */
package com.selbelor.meet.call

data class CallEndpointInfo(
    val id: String,
    val name: String,
    val type: Int,
)
