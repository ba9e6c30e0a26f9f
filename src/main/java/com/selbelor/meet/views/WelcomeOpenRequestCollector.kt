/*
 * Routes each OpenRequest reaching the welcome screen into the screen's shared MutableState
 * fields. Files go to welcomeOpenUri with the context and scope, and shared text is encoded to
 * bytes and passed to welcomeUse under the fixed name "Shared invite code". Links are offered to
 * SSOSignIn first, and only a link it does not take is parsed by PasswordSignIn.link to prefill
 * the sign-in form.
 */
package com.selbelor.meet.views

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.selbelor.meet.core.Invite
import com.selbelor.meet.core.PasswordSignIn
import com.selbelor.meet.core.SSOSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/// A request delivered to the welcome screen: an opened file or shared text
/// is loaded as an invite, and a sign-in link fills the sign-in fields.
class WelcomeOpenRequestCollector(
    private val passwordFocus: FocusRequester,
    private val context: Context,
    private val scope: CoroutineScope,
    private val fileData: MutableState<ByteArray?>,
    private val invite: MutableState<Invite?>,
    private val fileName: MutableState<String>,
    private val error: MutableState<String>,
    private val signInOrg: MutableState<String>,
    private val signInUser: MutableState<String>,
    private val signInPassword: MutableState<String>,
    private val signInError: MutableState<String>,
) : FlowCollector<OpenRequest> {
    override suspend fun emit(request: OpenRequest) {
        when (request) {
            is OpenRequest.File ->
                welcomeOpenUri(
                    context,
                    scope,
                    fileData,
                    invite,
                    fileName,
                    error,
                    request.uri,
                    request.name,
                )

            is OpenRequest.Text ->
                welcomeUse(
                    fileData,
                    invite,
                    fileName,
                    error,
                    request.text.encodeToByteArray(),
                    "Shared invite code",
                )

            is OpenRequest.Link -> {
                val sso = SSOSignIn.shared
                // A link that SSOSignIn.shared takes as a stray sign-in callback is consumed
                // there, and no field on this screen changes.
                if (!sso.takeStrayCallback(request.uri)) {
                    val sign = PasswordSignIn.link(request.uri.toString())
                    if (sign != null) {
                        // An empty org or username in the link keeps whatever the user already
                        // typed, so a link carrying only an org keeps the typed user.
                        if (sign.org.length > 0) {
                            signInOrg.value = sign.org
                        }
                        if (sign.username.length > 0) {
                            signInUser.value = sign.username
                        }
                        // The password and sign-in error are cleared on every parsed link, even
                        // one that filled neither org nor user.
                        signInPassword.value = ""
                        signInError.value = ""
                        // Focus the password field once org and user are known;
                        // an IllegalStateException from the request is ignored.
                        if (signInOrg.value.length > 0 &&
                            signInUser.value.length > 0
                        ) {
                            try {
                                passwordFocus.requestFocus()
                            } catch (_: IllegalStateException) {
                            }
                        }
                    } else {
                        // A link that PasswordSignIn.link cannot parse sets the general error, not
                        // signInError, and leaves the sign-in fields as they were.
                        error.value =
                            "Sign in or join Lucid Meet with your invite first, then open the meeting link again."
                    }
                }
            }
        }
    }
}
