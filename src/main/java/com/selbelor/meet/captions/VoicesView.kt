/*
 * A Compose settings screen that reads state flows from CaptionService, CatchUpService and the
 * model's people list, shows them as form sections, and sends every change back through the
 * services' setter calls. Remembered local state holds the key being typed, whether a key is
 * saved, and the progress and error text for the phone check, the capability report and voice
 * loading. Voices load on first display when a key is saved and none are cached, again after a key
 * is saved, and on demand. Per-person voice choices are keyed by the lowercased principal, the
 * same string passed to setVoice and test.
 */
package com.selbelor.meet.captions

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.notes.BackScaffold
import com.selbelor.meet.notes.PickerRow
import com.selbelor.meet.views.Footnote
import com.selbelor.meet.views.FormRow
import com.selbelor.meet.views.formSection
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// ElevenLabs key, which voice each person gets, and a test.

@Composable
fun VoicesView(
    model: MeetModel,
    captions: CaptionService,
    catchUp: CatchUpService,
    onBack: (() -> Unit)? = null,
) {
    // Each collectAsState recomposes the screen when its flow emits, so the form always shows the
    // services' current values.
    val enabled by captions.enabled.collectAsState()
    val localeID by captions.localeID.collectAsState()
    val status by captions.status.collectAsState()
    val sent by captions.sent.collectAsState()
    val received by captions.received.collectAsState()
    val outboxCount by captions.outboxCount.collectAsState()
    val lastDelayMs by captions.lastDelayMs.collectAsState()
    val voices by captions.voices.collectAsState()
    val voiceMap by captions.voiceMap.collectAsState()
    val catchUpPref by catchUp.preference.collectAsState()
    val bargeIn by catchUp.bargeIn.collectAsState()
    val catchUpRate by catchUp.rate.collectAsState()
    val people by model.people.collectAsState()

    var elevenKey by remember { mutableStateOf("") }
    // Read from ElevenLabsKey once, on first composition; after that only the save and remove
    // buttons on this screen update it.
    var keySet by remember { mutableStateOf(ElevenLabsKey.isSet()) }
    var phoneError by remember { mutableStateOf("") }
    var phoneChecking by remember { mutableStateOf(false) }
    // What this phone offers for captions, one line per check.
    val checkReport = remember { mutableStateOf("") }
    // These two stay as MutableState holders rather than delegated vars so the holders themselves
    // can be handed to checkMicrophone.
    val reportChecking = remember { mutableStateOf(false) }
    var voicesError by remember { mutableStateOf("") }
    var loadingVoices by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // The result of the permission request is ignored: activate runs whether or not access was
    // granted, and success is judged only by the status text afterwards.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scope.launch {
            phoneChecking = true
            captions.activate()
            phoneChecking = false
            // Success is a string prefix check. A status such as "Listening…" clears the error and
            // injects a test caption, while any other status text becomes the error shown under
            // the button.
            if (captions.status.value.startsWith("Listening")) {
                phoneError = ""
                captions.inject("Captions are working.", "test")
            } else phoneError = captions.status.value
        }
    }

    // Shared by the first-display effect and the save-key button; loadingVoices disables the load
    // button while it runs.
    suspend fun loadVoices() {
        loadingVoices = true
        try {
            captions.loadVoices()
            // A call that succeeds but returns no voices gets its own message, and any earlier
            // error is cleared otherwise.
            if (captions.voices.value.isEmpty()) voicesError = "No voices on this ElevenLabs account."
            else voicesError = ""
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            voicesError = e.localizedDescription
        }
        loadingVoices = false
    }

    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Skips the network load when voices are already cached in the service or no key is saved.
        if (keySet && captions.voices.value.isEmpty()) loadVoices()
    }

    BackScaffold("Captions and voices", onBack) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // ---- Captions ----
            formSection(
                "Captions",
                "Your words are recognized on this phone and sent as captions. Captions from people you cannot hear are read aloud.",
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Send captions of my voice", modifier = Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { captions.setEnabled(it) })
                }
                PickerRow(
                    "Language",
                    localeID,
                    CaptionService.languages.map { it.id to it.name },
                ) { captions.setLocaleID(it) }
                Footnote(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Example: sent 12, received 3 and outboxCount 2 give "Sent 12, received 3, 2
                    // waiting to send"; with outboxCount 0 the suffix is dropped.
                    Footnote(
                        "Sent $sent, received $received" + if (outboxCount > 0) ", $outboxCount waiting to send" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // An empty weighted column takes the spare width, pushing the delay note to
                    // the right edge.
                    Column(Modifier.weight(1f)) {}
                    // The delay note appears only once the service has a value; while it is null,
                    // nothing is drawn.
                    lastDelayMs?.let { ms ->
                        Footnote("delay $ms ms", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            // ---- Catch-up ----
            formSection(
                "Catching up",
                "When your audio drops and comes back, what was said meanwhile is offered as text. " +
                    "Playing it reads it aloud faster, with the call turned down, until you are live again. " +
                    "Captions are kept on the relay (7 days by default) so people who drop or rejoin can catch up.",
            ) {
                // Each enum entry is both the picker's value and, through its words, its label, so
                // the choice goes straight to setPreference.
                PickerRow(
                    "When audio comes back",
                    catchUpPref,
                    CatchUpPreference.entries.map { it to it.words },
                ) { catchUp.setPreference(it) }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Jump to live when I speak", modifier = Modifier.weight(1f))
                    Switch(checked = bargeIn, onCheckedChange = { catchUp.setBargeIn(it) })
                }
                PickerRow(
                    "Catch-up speed",
                    catchUpRate,
                    CatchUpService.rates.map { it to CatchUpService.rateWords(it) },
                ) { catchUp.setRate(it) }
            }

            // ---- Phone ----
            formSection("This phone") {
                FormRow(
                    if (phoneChecking) "Checking..." else "Check this phone",
                    enabled = !phoneChecking,
                ) {
                    // Set before the permission dialog opens so the button stays disabled until
                    // the launcher callback clears it.
                    phoneChecking = true
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
                if (phoneError.isNotEmpty()) {
                    Footnote(phoneError)
                }
                FormRow(
                    if (reportChecking.value) "Checking..." else "What this phone supports",
                    enabled = !reportChecking.value,
                ) {
                    reportChecking.value = true
                    // Launched in the composition's scope, so the check is cancelled if this
                    // screen leaves composition.
                    scope.launch { checkMicrophone(captions, checkReport, reportChecking) }
                }
                if (checkReport.value.isNotEmpty()) {
                    Footnote(checkReport.value)
                }
            }

            // ---- ElevenLabs ----
            formSection(
                "ElevenLabs (optional)",
                "Without a key, or for people with no voice chosen, the phone's own voices are used, a different one per person.",
            ) {
                if (keySet) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Key saved", modifier = Modifier.weight(1f))
                        // Saving null removes the stored key; keySet is cleared at once so the
                        // entry field returns.
                        TextButton(onClick = {
                            ElevenLabsKey.save(null)
                            keySet = false
                        }, content = VoicesViewComposableSingletons.removeLabel)
                    }
                } else {
                    OutlinedTextField(
                        value = elevenKey,
                        onValueChange = { elevenKey = it },
                        placeholder = VoicesViewComposableSingletons.apiKeyLabel,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    )
                    // The key is trimmed, so a whitespace-only entry keeps the button disabled and
                    // is never saved.
                    FormRow("Save key", enabled = elevenKey.trim().isNotEmpty()) {
                        ElevenLabsKey.save(elevenKey.trim())
                        elevenKey = ""
                        // Re-read from the store rather than set to true, so the UI reflects
                        // whether the save actually took effect.
                        keySet = ElevenLabsKey.isSet()
                        // Voices are fetched right after saving, so the per-person pickers can
                        // appear without pressing Load voices.
                        scope.launch { loadVoices() }
                    }
                }
                if (keySet) {
                    FormRow(
                        if (loadingVoices) "Loading voices..." else "Load voices",
                        enabled = !loadingVoices,
                    ) {
                        // Follows the same steps as loadVoices: it sets the flag, treats an empty
                        // result as a message, rethrows cancellation and clears the flag.
                        scope.launch {
                            loadingVoices = true
                            try {
                                captions.loadVoices()
                                voicesError = if (captions.voices.value.isEmpty()) "No voices on this ElevenLabs account." else ""
                            } catch (c: CancellationException) {
                                throw c
                            } catch (e: Exception) {
                                voicesError = e.localizedDescription
                            }
                            loadingVoices = false
                        }
                    }
                }
                // The error stays visible until a later load replaces it, even after the key is
                // removed.
                if (voicesError.isNotEmpty()) {
                    Footnote(voicesError, color = Color.Red)
                }
            }

            // ---- Per-person voices ----
            formSection("Voices per person") {
                if (people.isEmpty()) {
                    Text(
                        "No people yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )
                }
                for (person in people) {
                    // Lowercasing makes the map lookup, setVoice and test use one form of the
                    // principal, so mixed-case input matches entries stored in lowercase.
                    val principal = person.principal.lowercase()
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(person.name)
                            Text(
                                principal,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The voice picker appears only with a saved key and at least one loaded
                        // voice; otherwise the row shows just the name and the test button.
                        if (keySet && voices.isNotEmpty()) {
                            Column(modifier = Modifier.weight(1f)) {
                                PickerRow(
                                    "",
                                    voiceMap[principal] ?: "",
                                    listOf("" to "Phone voice") + voices.map { it.id to it.name },
                                ) { captions.setVoice(principal, it) }
                            }
                        }
                        // Test is offered for every person, with or without a key, since people
                        // without an ElevenLabs voice use a phone voice.
                        IconButton(onClick = { captions.test(principal) }, content = VoicesViewComposableSingletons.testVoiceIcon)
                    }
                }
            }
        }
    }
}
