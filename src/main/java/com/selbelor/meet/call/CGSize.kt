package com.selbelor.meet.call

/** A width and height pair. */
data class CGSize(val width: Double, val height: Double) {
    companion object {
        /**
         * Both sides are 0.0, so any ratio taken from it is NaN.
         */
        val zero = CGSize(0.0, 0.0)
    }
}
