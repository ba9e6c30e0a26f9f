package com.selbelor.meet.chat

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A [LifecycleOwner] for the clip camera, driven by hand.
 *
 * It starts at `CREATED`; [resume] moves it to `RESUMED` and [pause] drops it
 * back to `CREATED`.
 */
internal class ClipCameraLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    init {
        // Observers see nothing past CREATED until resume. LifecycleRegistry requires these state
        // changes on the main thread.
        registry.currentState = Lifecycle.State.CREATED
    }

    override val lifecycle: Lifecycle
        get() = registry

    fun resume() {
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun pause() {
        registry.currentState = Lifecycle.State.CREATED
    }
}
