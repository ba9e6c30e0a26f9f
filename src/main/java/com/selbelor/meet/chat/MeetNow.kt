/*
 * A shorthand that calls the store's meetNow with its flag fixed to true.
 */
package com.selbelor.meet.chat

private suspend fun ChatStore.meetNow() = meetNow(true)
