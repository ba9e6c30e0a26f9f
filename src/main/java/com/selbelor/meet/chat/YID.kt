/*
 * Identifies a struct by its client number and that client's clock.
 */
package com.selbelor.meet.chat

data class YID(val client: Long, val clock: Long)
