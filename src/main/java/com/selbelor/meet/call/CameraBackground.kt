package com.selbelor.meet.call

import android.graphics.Bitmap

/**
 * What goes behind the person in the camera frame.
 */
sealed class CameraBackground {
    /** Background blurred. */
    data object blur : CameraBackground()

    /** The raw camera frame. */
    data object none : CameraBackground()

    /** An image shown behind the person. */
    class image(val image: Bitmap) : CameraBackground()
}
