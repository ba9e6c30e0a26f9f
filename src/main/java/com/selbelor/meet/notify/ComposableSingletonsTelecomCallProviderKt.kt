package com.selbelor.meet.notify

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Icon content of the decline button on the incoming-call screen. */
internal val declineIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.CallEnd, "Decline", tint = Color.White)
}

/** Icon content of the answer button on the incoming-call screen. */
internal val answerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Call, "Answer", tint = Color.White)
}
