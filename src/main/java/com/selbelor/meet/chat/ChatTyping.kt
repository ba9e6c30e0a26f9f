/*
 * Pairs a typing person's name with the Instant that the entry lasts until.
 */
package com.selbelor.meet.chat

import java.time.Instant

data class ChatTyping(val name: String, val until: Instant)
