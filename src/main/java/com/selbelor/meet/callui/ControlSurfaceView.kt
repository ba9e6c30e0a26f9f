package com.selbelor.meet.callui

import android.content.Context
import android.text.InputType
import android.view.GestureDetector
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.selbelor.meet.call.CGSize
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.ControlEvent
import com.selbelor.meet.call.ControlKey
import com.selbelor.meet.call.ControlRules
import com.selbelor.meet.core.CGPoint
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

/**
 * The presenter's screen as a surface to control: it shows their screen track and turns touches
 * into remote-control input for the place under the finger. A tap clicks, a double tap
 * double-clicks, touch and hold then drag drags, two fingers scroll and a two-finger tap
 * right-clicks. With the keyboard up, typed text and the named keys go to the presenter; Escape
 * goes through [escape], which gives control back when pressed twice.
 *
 * Touches outside the picture (the letterbox around it) send nothing.
 */
class ControlSurfaceView(context: Context) : FrameLayout(context) {
    /** Where input goes; set by the owner. */
    var send: ((List<ControlEvent>) -> Unit)? = null
    var escape: (() -> Unit)? = null
    /** Told when the soft keyboard comes up or goes away. */
    var keyboardChanged: ((Boolean) -> Unit)? = null

    /** The presenter's screen track shown now. */
    var track: VideoTrack? = null
        private set

    /** Made on the first track, so a surface without video needs no renderer. */
    private var renderer: SurfaceViewRenderer? = null
    /** The size of the presenter's frames, as the renderer reports it. */
    private var video = CGSize.zero
    private var dragging = false
    private var keyboardUp = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /** Shows [newTrack] (null shows nothing). The old track stops feeding the renderer first. */
    fun setTrack(newTrack: VideoTrack?) {
        if (track === newTrack) return
        val r = renderer
        if (r != null) track?.removeSink(r)
        track = newTrack
        if (newTrack == null) return
        newTrack.addSink(renderer ?: makeRenderer())
    }

    private fun makeRenderer(): SurfaceViewRenderer {
        val r = SurfaceViewRenderer(context)
        r.init(CallEngine.eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {}
            override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
                // A quarter turn swaps the sides of the picture as shown.
                video = if (rotation % 180 == 0) CGSize(width.toDouble(), height.toDouble())
                else CGSize(height.toDouble(), width.toDouble())
            }
        })
        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        r.setEnableHardwareScaler(true)
        addView(r, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        renderer = r
        return r
    }

    /** Frees the renderer; the view shows nothing afterwards. */
    fun release() {
        val r = renderer ?: return
        track?.removeSink(r)
        r.release()
        removeView(r)
        renderer = null
    }

    // MARK: - Touch

    /** The presenter's point under [x], [y] in this view, or null outside the picture. */
    private fun pointAt(x: Float, y: Float) =
        ControlRules.point(CGSize(width.toDouble(), height.toDouble()), video, CGPoint(x.toDouble(), y.toDouble()))

    private fun emit(events: List<ControlEvent>) {
        if (events.isNotEmpty()) send?.invoke(events)
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            pointAt(e.x, e.y)?.let { emit(ControlRules.click(it)) }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            pointAt(e.x, e.y)?.let { emit(ControlRules.doubleClick(it)) }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val p = pointAt(e.x, e.y) ?: return
            dragging = true
            emit(ControlRules.dragBegan(p))
        }
    })

    /** The last midpoint of a two-finger pan, for its wheel deltas. */
    private var panAt: CGPoint? = null
    private var panMoved = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.pointerCount >= 2 || panAt != null) {
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // The one-finger gestures in progress end when a second finger lands.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                gestures.onTouchEvent(cancel)
                cancel.recycle()
            }
            twoFingers(event)
            return true
        }
        if (dragging) {
            val p = pointAt(event.x, event.y)
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> p?.let { emit(ControlRules.dragMoved(it)) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    // A drag that ends outside the picture lets go where it last was inside.
                    (p ?: pointAt(event.x.coerceIn(0f, width.toFloat()), event.y.coerceIn(0f, height.toFloat())))
                        ?.let { emit(ControlRules.dragEnded(it)) }
                }
            }
            return true
        }
        gestures.onTouchEvent(event)
        return true
    }

    private fun twoFingers(event: MotionEvent) {
        val mid = CGPoint(
            ((event.getX(0) + event.getX(minOf(1, event.pointerCount - 1))) / 2).toDouble(),
            ((event.getY(0) + event.getY(minOf(1, event.pointerCount - 1))) / 2).toDouble(),
        )
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> { panAt = mid; panMoved = false }
            MotionEvent.ACTION_MOVE -> {
                val last = panAt ?: return
                if (event.pointerCount < 2) return
                val p = pointAt(mid.x.toFloat(), mid.y.toFloat()) ?: return
                ControlRules.scroll(p, CGPoint(mid.x - last.x, mid.y - last.y))?.let {
                    panMoved = true
                    panAt = mid
                    emit(listOf(it))
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Two fingers that tapped without moving right-click between them.
                if (!panMoved) pointAt(mid.x.toFloat(), mid.y.toFloat())?.let { emit(ControlRules.rightClick(it)) }
                panMoved = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { panAt = null; panMoved = false }
        }
    }

    /** A mouse or stylus over the view moves the presenter's pointer. */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
            pointAt(event.x, event.y)?.let { emit(ControlRules.hover(it)) }
        }
        return true
    }

    // MARK: - Keyboard

    fun showKeyboard() {
        requestFocus()
        val imm = context.getSystemService(InputMethodManager::class.java) ?: return
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        changeKeyboard(true)
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(windowToken, 0)
        changeKeyboard(false)
    }

    private fun changeKeyboard(up: Boolean) {
        if (keyboardUp == up) return
        keyboardUp = up
        keyboardChanged?.invoke(up)
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                emit(ControlRules.text(text.toString()))
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(maxOf(1, beforeLength)) { emit(listOf(ControlKey.backspace.event)) }
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) keyDown(event)
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = keyDown(event) || super.onKeyDown(keyCode, event)

    /** A hardware or soft key: the named keys, a chord with a modifier, or a typed character. */
    private fun keyDown(event: KeyEvent): Boolean {
        val named = when (event.keyCode) {
            KeyEvent.KEYCODE_ESCAPE -> { escape?.invoke(); return true }
            KeyEvent.KEYCODE_DEL -> ControlKey.backspace
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> ControlKey.enter
            KeyEvent.KEYCODE_TAB -> ControlKey.tab
            KeyEvent.KEYCODE_DPAD_LEFT -> ControlKey.left
            KeyEvent.KEYCODE_DPAD_RIGHT -> ControlKey.right
            KeyEvent.KEYCODE_DPAD_UP -> ControlKey.up
            KeyEvent.KEYCODE_DPAD_DOWN -> ControlKey.down
            else -> null
        }
        if (named != null) {
            emit(listOf(named.event))
            return true
        }
        val char = event.getUnicodeChar(0)
        if (char == 0 || (char and KeyCharacterMap.COMBINING_ACCENT) != 0) return false
        val chord = ControlRules.shortcut(
            String(Character.toChars(char)), event.isShiftPressed, event.isCtrlPressed, event.isAltPressed, event.isMetaPressed,
        )
        if (chord != null) {
            emit(listOf(chord))
        } else {
            val typed = event.getUnicodeChar(event.metaState)
            if (typed == 0 || (typed and KeyCharacterMap.COMBINING_ACCENT) != 0) return false
            emit(ControlRules.text(String(Character.toChars(typed))))
        }
        return true
    }
}
