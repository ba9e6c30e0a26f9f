/*
 * A function that ignores its argument and always returns null.
 */
package com.selbelor.meet.chat

internal val ChatSmsThreadNullKey: (Any?) -> Any? = { null }
