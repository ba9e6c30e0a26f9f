package com.selbelor.meet.docs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Shows [host]'s editor page in [modifier]'s bounds. The page lives as long as the host. */
@Composable
fun DocsWebView(host: DocsWebHost, modifier: Modifier = Modifier) {
    AndroidView(factory = { ctx -> host.view(ctx) }, modifier = modifier)
}
