package com.selbelor.meet.core

/** An x, y pair: a board point normalized to 0…1, or a position or pan in view units. */
data class CGPoint(val x: Double, val y: Double)
