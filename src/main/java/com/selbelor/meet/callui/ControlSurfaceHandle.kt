package com.selbelor.meet.callui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handle to a [ControlSurfaceView] that exposes whether its keyboard is up
 * via [keyboardUp].
 */
class ControlSurfaceHandle {
    internal var view: ControlSurfaceView? = null
    private val _keyboardUp = MutableStateFlow(false)
    val keyboardUp: StateFlow<Boolean> = _keyboardUp.asStateFlow()

    /**
     * Toggles the keyboard: hides it when it is up, shows it otherwise.
     * Does nothing while no view is attached.
     */
    fun toggleKeyboard() {
        val v = view ?: return
        // Decides from the last state stored in keyboardUp, not by asking the view.
        if (_keyboardUp.value) {
            v.hideKeyboard()
        } else {
            v.showKeyboard()
        }
    }

    /**
     * Stores the given state so keyboardUp and toggleKeyboard follow it.
     */
    internal fun changed(up: Boolean) {
        _keyboardUp.value = up
    }

    internal fun keyboardClosed() {
        // Can only clear the flag. A closed keyboard never sets it to true.
        if (_keyboardUp.value) _keyboardUp.value = false
    }
}
