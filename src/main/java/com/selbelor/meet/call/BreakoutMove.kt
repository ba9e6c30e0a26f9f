package com.selbelor.meet.call

/**
 * A move into a breakout room, and whether the participant may stay where they are instead.
 */
data class BreakoutMove(val room: String, val name: String, val at: Long, val canStay: Boolean)
