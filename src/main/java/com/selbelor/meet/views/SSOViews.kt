/*
 * Draws the organization sign-in section from three flows on the shared SSOSignIn: its step picks
 * the layout, its providers pick the buttons, and its code feeds the code line. Typed name and
 * email live only in this composable. A provider button hands them, with the device label, to
 * begin in a coroutine. Idle and refused steps show the form, ready offers the browser or a
 * restart, browser shows progress, and waiting shows progress with a cancel.
 */
package com.selbelor.meet.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.SSOSignIn
import com.selbelor.meet.core.ThisDevice
import kotlinx.coroutines.launch

/* Organization sign-in section: name and email fields, one button per
   configured provider (or a generic one), then the code and progress
   while the sign-in runs. */

fun LazyListScope.ssoSignInSection(label: String) {
    // The fixed key keeps the section bound to one slot, so its remembered state follows it if
    // other items move.
    item(key = "sso") { SSOSignInSection(label) }
}

@Composable
fun SSOSignInSection(label: String) {
    val sso = SSOSignIn.shared
    // Step and providers are read as plain values, so any change recomposes the whole section.
    // Code stays a State, so only codeLine reads it.
    val step = sso.step.collectAsState().value
    val providers = sso.providers.collectAsState().value
    val code = sso.code.collectAsState()

    // These survive recomposition and every step change, so a refused attempt returns with the
    // fields still filled in.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // This runs once when the section enters composition and is cancelled if it leaves before
    // finishing.
    LaunchedEffect(Unit) { sso.loadProviders() }

    // Name, email and a usable device label are all required before
    // anything begins. Whitespace-only names count as empty.
    val missing = name.trim().isEmpty() || email.isEmpty() || ThisDevice.clean(label).isEmpty()

    // The coroutine belongs to this composition, so begin is cancelled if the section leaves the
    // screen. The label is passed raw; only the check above cleans it.
    fun start(provider: String) {
        scope.launch { sso.begin(name, email, label, provider) }
    }

    FormSection("Sign in with your organization") {
        when (step) {
            is SSOSignIn.Step.idle,
            is SSOSignIn.Step.refused -> {
                // Idle and refused share one layout; refused only adds its reason above the
                // fields.
                if (step is SSOSignIn.Step.refused) {
                    Text(
                        step.why,
                        color = Color.Red,
                        modifier = Modifier.padding(vertical = 6.dp)
                    )
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your name") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your email") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Email
                    ),
                    singleLine = true
                )

                // With no providers loaded, or none returned, start("") sends an empty provider
                // id.
                if (providers.isEmpty()) {
                    // No providers listed: a single generic sign-in button.
                    TextButton(
                        onClick = { start("") },
                        enabled = !missing
                    ) { Text("Sign in to start") }
                } else {
                    // Each provider gets its own button, and all of them are disabled together
                    // while anything is missing.
                    for (provider in providers) {
                        TextButton(
                            onClick = { start(provider.id) },
                            enabled = !missing
                        ) { Text(provider.signInWords) }
                    }
                }
            }

            is SSOSignIn.Step.ready -> {
                // This line is built from the host carried by the ready step.
                Text(SSOSignIn.signInAt(step.host), modifier = Modifier.padding(vertical = 6.dp))
                codeLine(code)
                // The layout here changes only when the step flow moves on, not when the button is
                // pressed.
                TextButton(onClick = { sso.openBrowser() }) { Text("Open sign-in") }
                TextButton(onClick = { sso.cancel() }) { Text("Start over") }
            }

            is SSOSignIn.Step.browser -> {
                // The page is open; waiting on the person's sign-in. An
                // in-progress line, not a button to press.
                codeLine(code)
                // The bar has no progress value, so it shows activity rather than how far along
                // the sign-in is.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }

            is SSOSignIn.Step.waiting -> {
                // Signed in; waiting for the certificate, which can be cancelled.
                codeLine(code)
                Text(
                    "Signed in. Waiting for your certificate; an administrator may need " +
                        "to approve this phone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Cancel uses the same call as Start over in the ready step.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                TextButton(onClick = { sso.cancel() }) { Text("Cancel") }
            }
        }
    }
}

/** The sign-in code in monospace; screen readers get it character by
 *  character, separated by spaces. */
@Composable
private fun codeLine(code: State<String>) {
    // The shown text and the spoken text both go through SSOSignIn.codeLine, so they share its
    // wording.
    Text(
        SSOSignIn.codeLine(code.value),
        modifier = Modifier
            .padding(vertical = 6.dp)
            .semantics {
                // Splitting and joining turns a code "AB12" into "A B 1 2" before formatting, so
                // each character is read out on its own.
                contentDescription = SSOSignIn.codeLine(code.value.toList().joinToString(" "))
            },
        fontFamily = FontFamily.Monospace
    )
}
