package com.selbelor.meet

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selbelor.meet.core.StandInPhone
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads and drives a Compose screen through its semantics tree (the compose ui-test artifacts are not served here):
 * the texts it shows, a click on a clickable node with a text, text typed into a field by its label.
 */
@OptIn(InternalComposeUiApi::class)
class Screen(private val activity: Activity) {
    init { wake() }

    /**
     * Compose's main dispatcher lives as long as the process, which the test classes share. A test that ended with
     * its work posted (Robolectric drops the main looper's messages between tests) leaves it waiting for a message
     * that never comes, and no screen would recompose again; its own callback, posted once more, takes it up.
     */
    private fun wake() = runCatching {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        d.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    fun idle() {
        repeat(3) { StandInPhone.idle(); roots().forEach { it.measureAndLayoutForTest() } }
    }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs and sheets are windows of their own: every window root of this process is searched.
        (windowRoots() + activity.window.decorView).distinct().forEach(::walk)
        return found
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> = try {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
    } catch (_: Exception) { emptyList() }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text the screen shows, in tree order. */
    fun texts(): List<String> { idle(); return nodes().flatMap { it.words() } }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the innermost clickable node that shows the whole of [text] (itself or in its subtree). */
    fun click(text: String) {
        idle()
        val target = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .filter { n -> n.subtree().any { it.words().any { w -> w == text } } }
            .minByOrNull { it.subtree().size } ?: error("nothing clickable shows \"$text\" on ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field whose label or text holds [label]. */
    fun type(label: String, value: String) {
        idle()
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .firstOrNull { n -> n.subtree().any { it.words().any { w -> w.contains(label) } } }
            ?: error("no field \"$label\" on ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Swipes the row that shows [text] across the screen from right to left, as a finger does. */
    fun swipeLeft(text: String) {
        idle()
        val y = nodes().first { n -> n.words().any { it == text } }.boundsInWindow.center.y
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_MOVE to 0.3f, MotionEvent.ACTION_UP to 0.1f)
            .forEachIndexed { i, (action, f) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, view.width * f, y, 0)); idle() }
    }

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    companion object {
        /** Infinite animations off, as under the compose test rule: a shown popup (a drop-down menu) waits for every
         *  next frame to follow its anchor, and Robolectric gives each at once, so with a menu open the main looper
         *  would never be idle. Windows composed from now on get it: a test class calls this before its screens. */
        fun settleWithPopups() = WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }

        private object NoInfiniteAnimations : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations here")
        }
    }
}
