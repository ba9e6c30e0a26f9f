package com.selbelor.meet.call

/** A point in the presenter's unit frame: 0…1 across and down their shared screen. */
data class ControlPoint(val x: Double, val y: Double)
