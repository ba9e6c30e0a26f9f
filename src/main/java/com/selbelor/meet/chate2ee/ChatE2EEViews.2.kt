package com.selbelor.meet.chate2ee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels as RowScope lambdas, so each fits a button's content slot and emits only its text.
 */
internal val yesButton: @Composable RowScope.() -> Unit = {
    Text("Yes, it's right")
}

internal val noButton: @Composable RowScope.() -> Unit = {
    Text("No")
}

internal val shareButton: @Composable RowScope.() -> Unit = {
    Text("Share")
}

internal val notNowButton: @Composable RowScope.() -> Unit = {
    Text("Not now")
}

internal val sendMessageKeysButton: @Composable RowScope.() -> Unit = {
    Text("Send message keys")
}

internal val sendButton: @Composable RowScope.() -> Unit = {
    Text("Send")
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
