/*
 * Immutable holder of four strings; as a data class it compares by value.
 */
package com.selbelor.meet.call

data class CertInfoLite(
    val name: String,
    val principal: String,
    val code: String,
    val serialHex: String,
)
