/*
 * Holds fixed composable lambdas for the single sign-on views: two field labels and button
 * contents whose RowScope receiver fits a button's content slot. Each val is built once with the
 * object.
 */
package com.selbelor.meet.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The SSO views' labels and button texts. */
internal object ComposableSingletonsSSOViews {
    val nameLabel: @Composable () -> Unit = {
        Text(text = "Your name")
    }

    val workEmailLabel: @Composable () -> Unit = {
        Text(text = "Work email")
    }

    val signInButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Sign in with your organization")
    }

    val continueButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Continue")
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Same as cancelButtonText but drawn in Color.Red.
     */
    val cancelRedButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = Color.Red)
    }
}
