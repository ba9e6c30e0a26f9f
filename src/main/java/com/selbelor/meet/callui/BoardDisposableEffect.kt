/*
 * When the effect leaves composition, dispose sets the board's open flag to false.
 */
package com.selbelor.meet.callui

import androidx.compose.runtime.DisposableEffectResult

import com.selbelor.meet.call.CallBoard

internal class BoardDisposableEffect(private val board: CallBoard) : DisposableEffectResult {
    override fun dispose() {
        board.open.value = false
    }
}
