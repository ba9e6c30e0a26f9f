/*
 * Sits between a camera capturer and a LiveKit VideoSource as its CapturerObserver. Start and stop
 * events pass straight to the source's own observer, while each frame may first go through a
 * BackgroundEffect, then goes to the source and to an optional tap. One lock guards all mutable
 * state, and onFrameCaptured takes a snapshot of it once per frame, then calls the effect and
 * callbacks outside the lock. attach links the source, and setBackground picks none, blur or image
 * and whether a failed effect must drop frames instead of passing the originals through.
 */
package com.selbelor.meet.call

import android.graphics.Bitmap
import livekit.org.webrtc.CapturerObserver
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSource

class CameraFrameSink private constructor(private val effects: Boolean) : CapturerObserver {
    companion object {
        /**
         * Two instances share the code, but the screen one is built with effects false, so
         * effectOn and required stay false there and its frames always pass through untouched.
         */
        val shared: CameraFrameSink by lazy { CameraFrameSink(effects = true) }
        val screen: CameraFrameSink by lazy { CameraFrameSink(effects = false) }
    }

    private val lock = Any()
    private var source: VideoSource? = null
    private var _tap: ((VideoFrame) -> Unit)? = null
    private var backdrop: Bitmap? = null
    private var effect: BackgroundEffect? = null
    private var effectOn: Boolean = false
    private var required: Boolean = false
    private var reportedFailure: Boolean = false
    private var _onRequiredFailure: (() -> Unit)? = null

    var onRequiredFailure: (() -> Unit)?
        get() = synchronized(lock) { _onRequiredFailure }
        set(value) { synchronized(lock) { _onRequiredFailure = value } }

    var tap: ((VideoFrame) -> Unit)?
        get() = synchronized(lock) { _tap }
        set(value) { synchronized(lock) { _tap = value } }

    fun attach(source: VideoSource): CapturerObserver {
        synchronized(lock) { this.source = source }
        return this
    }

    fun setBackground(background: CameraBackground, required: Boolean = false) {
        synchronized(lock) {
            // Only an instance built with effects can demand the effect, whatever the caller
            // passes.
            this.required = effects && required
            // Clearing this re-arms onRequiredFailure, so it fires at most once per setBackground
            // call.
            reportedFailure = false
            when (background) {
                CameraBackground.none -> {
                    effectOn = false
                    backdrop = null
                }
                CameraBackground.blur -> {
                    effectOn = effects
                    backdrop = null
                }
                is CameraBackground.image -> {
                    effectOn = effects
                    backdrop = if (effectOn) background.image else null
                }
            }
            // The effect object is created on first use and kept afterwards, even when the
            // background is later turned off.
            if (effectOn && effect == null) effect = BackgroundEffect()
        }
    }

    override fun onCapturerStarted(success: Boolean) {
        val src = synchronized(lock) { source } ?: return
        src.capturerObserver?.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        val src = synchronized(lock) { source } ?: return
        src.capturerObserver?.onCapturerStopped()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // Take one consistent snapshot of the sink state.
        val src: VideoSource?
        val fx: BackgroundEffect?
        val backdrop: Bitmap?
        val tap: ((VideoFrame) -> Unit)?
        val required: Boolean
        synchronized(lock) {
            src = source
            fx = if (effectOn) effect else null
            backdrop = this.backdrop
            tap = _tap
            required = this.required
        }
        // processed is null when no effect is active or when apply returns null.
        val processed = fx?.apply(frame.buffer, frame.rotation, backdrop)
            ?.let { VideoFrame(it, frame.rotation, frame.timestampNs) }
        val out = if (processed != null) {
            processed
        } else if (required) {
            val fail = synchronized(lock) {
                if (!reportedFailure && (fx == null || fx.hasFailed)) {
                    reportedFailure = true
                    _onRequiredFailure
                } else null
            }
            fail?.invoke()
            return
        } else {
            frame
        }
        src?.capturerObserver?.onFrameCaptured(out)
        tap?.invoke(out)
        // Only the wrapper this sink built is released, after both consumers have run; the
        // incoming frame is left to its caller.
        processed?.release()
    }
}
