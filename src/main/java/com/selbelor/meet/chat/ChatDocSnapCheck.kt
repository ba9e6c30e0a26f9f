package com.selbelor.meet.chat

/** Inputs for checking a doc snapshot: its message id and sender,
 *  the covered update byte strings and the bytes u. */
class ChatDocSnapCheck(val mid: String, val from: String,
                       val updates: List<ByteArray>, val u: ByteArray)
