/*
 * Holds fixed composable text for the docs canvas screen, built once when the file loads, so each
 * use passes the same lambda instance instead of creating a new one on every recomposition.
 */
package com.selbelor.meet.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant composable labels used by the docs canvas screen.
 */
private val linkLabel: @Composable () -> Unit = {
    Text("Link")
}

private val addressLabel: @Composable () -> Unit = {
    Text("Address")
}

/* -------- Text button labels -------- */

private val addLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add link")
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
 * content in a row.
 */
private val removeLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Remove link")
}

private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
