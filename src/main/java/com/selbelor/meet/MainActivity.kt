package com.selbelor.meet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.auth.AuthTabIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import com.selbelor.meet.core.InviteCode
import com.selbelor.meet.core.SSOSignIn
import com.selbelor.meet.views.OpenRequest
import com.selbelor.meet.views.RootView
import com.selbelor.meet.views.displayName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Single-Activity host for shared `RootView`.
 *
 * SSO sign-in opens the provider in an Auth Tab; the browser callback
 * (`lucidmeet-sso` scheme) is intercepted in `handle(intent)` and forwarded
 * into the running attempt via `SSOSignIn.shared.browserCallback`.
 *
 * `ACTION_VIEW` (a file or link from elsewhere) and `ACTION_SEND`
 * (share-sheet) intents are converted to typed [OpenRequest]s and offered
 * on [flow], which `RootView` collects.
 */
class MainActivity : ComponentActivity() {

    private lateinit var authTab: ActivityResultLauncher<Intent>
    /**
     * Buffered so requests sent from onCreate, before RootView starts collecting, wait in the
     * channel; trySend results are ignored, so a request is dropped if the buffer is full.
     */
    private val requests = Channel<OpenRequest>(Channel.BUFFERED)
    private val flow = requests.receiveAsFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )

        // Activity-result launchers must be registered before the activity is started, hence here
        // in onCreate. Any result other than RESULT_OK reaches SSOSignIn as null.
        authTab = AuthTabIntent.registerActivityResultLauncher(this) { result ->
            SSOSignIn.shared.authTabResult(
                if (result.resultCode == android.app.Activity.RESULT_OK)
                    result.resultUri?.toString()
                else null
            )
        }
        // Reassigned on every onCreate so it always launches through the current activity's
        // launcher; returns false instead of throwing when the launch fails.
        SSOSignIn.shared.openAuthTab = { url: String ->
            try {
                AuthTabIntent.Builder().build().launch(authTab, android.net.Uri.parse(url), "lucidmeet-sso")
                true
            } catch (_: Exception) {
                false
            }
        }

        // Start the shared model only once per process.
        val core = AppCore.shared
        // started lives in the companion object, so it survives activity recreation and the model
        // starts once per process.
        if (!started) {
            started = true
            core.model.start()
        }

        // Handle the launch intent before first composition, but not again
        // when the activity is recreated.
        if (savedInstanceState == null) handle(intent)

        setContent {
            LucidTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding()
                ) {
                    RootView(model = core.model, openRequests = flow)
                }
            }
        }
    }

    // Intents delivered to the already running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        // Cleared only when finishing; on a configuration change the new instance's onCreate
        // replaces it.
        if (isFinishing) SSOSignIn.shared.openAuthTab = null
        super.onDestroy()
    }

    private fun handle(intent: Intent?) {
        val data = intent ?: return
        when (data.action) {
            Intent.ACTION_VIEW -> {
                data.data?.let { uri ->
                    val scheme = uri.scheme?.lowercase()

                    // The scheme was lowercased above, so this comparison ignores case.
                    if (scheme == "lucidmeet-sso") {
                        // SSO callback; if no sign-in attempt claims it, treat it as a link.
                        if (!SSOSignIn.shared.browserCallback(uri.toString())) {
                            requests.trySend(OpenRequest.Link(uri))
                        }
                        return
                    }

                    if (scheme == "file" || scheme == "content") {
                        requests.trySend(
                            OpenRequest.File(uri, displayName(this@MainActivity, uri))
                        )
                    } else {
                        requests.trySend(OpenRequest.Link(uri))
                    }
                }
            }
            Intent.ACTION_SEND -> {
                val stream = IntentCompat.getParcelableExtra(
                    data, Intent.EXTRA_STREAM, Uri::class.java
                )
                val text = data.getStringExtra(Intent.EXTRA_TEXT)

                if (stream != null) {
                    // A shared stream takes precedence over any text.
                    requests.trySend(
                        OpenRequest.File(stream, displayName(this@MainActivity, stream))
                    )
                } else if (text != null) {
                    if (InviteCode.looksLikeCode(text)) {
                        requests.trySend(OpenRequest.Text(text))
                    } else {
                        // Not invite-looking: pluck the first LMJ1: token out
                        // of surrounding text.
                        val match = Regex("LMJ1:[A-Za-z0-9_\\-\\s]+").find(text)
                        if (match != null) {
                            requests.trySend(OpenRequest.Text(match.value))
                        }
                    }
                }
            }
        }
    }

    companion object {
        private var started = false
    }
}
