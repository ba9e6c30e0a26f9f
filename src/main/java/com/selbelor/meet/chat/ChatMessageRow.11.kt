package com.selbelor.meet.chat

import androidx.compose.runtime.State

/** Read the current values of the state holders behind the chat translation block. */
private fun translationsOf(state: State<Map<String, ChatTranslator.State>>): Map<String, ChatTranslator.State> =
    state.value
/**
 * Reading value inside a composable makes that caller recompose when the state changes.
 */
private fun translatingIdsOf(state: State<Set<String>>): Set<String> = state.value
private fun pendingCountOf(state: State<Int>): Int = state.value
