package com.selbelor.meet.views

import androidx.compose.runtime.State
import com.selbelor.meet.core.SSOSignIn
import kotlinx.coroutines.flow.FlowCollector

/// Handles incoming links: a stray sign-in callback is taken by SSOSignIn;
/// any other link goes to the content's `openURL`.
class OpenRequestCollector(
    private val contentDelegate: State<MainTabsContent>,
) : FlowCollector<OpenRequest> {
    override suspend fun emit(request: OpenRequest) {
        // Files and shared text are ignored here; only links are acted on.
        if (request is OpenRequest.Link) {
            val sso = SSOSignIn.shared
            if (!sso.takeStrayCallback(request.uri)) {
                // With openURL null, an unclaimed link is dropped.
                contentDelegate.value.openURL?.invoke(request.uri)
            }
        }
    }
}
