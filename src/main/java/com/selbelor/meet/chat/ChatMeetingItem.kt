/*
 * Draws one meeting entry in a lazy list as a full-width clickable box around the meeting row,
 * followed by an inset divider. Tapping writes that meeting into the shared detail state.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.core.ChatMeeting

@Composable
private fun ChatMeetingItem(scope: LazyItemScope, index: Int, items: List<ChatMeeting>, detail: MutableState<ChatMeeting?>) {
    val m = items[index]
    // Clickable comes before padding, so taps on the horizontal padding also select the meeting.
    Box(Modifier.fillMaxWidth().clickable { detail.value = m }.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        ChatMeetingRow(m)
    }
    HorizontalDivider(Modifier.padding(start = 16.dp))
}
