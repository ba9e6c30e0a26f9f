package com.selbelor.meet.chat

import android.os.LocaleList
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.google.mlkit.common.model.DownloadConditions
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.Defaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// `ChatTranslator` Google ML Kit Translation ve Language Identification
// kullanan Android translation servis katmanı. Saf tercih ve request
// politikaları `ChatTranslateRules` içinde tutulur; bu dosya ML Kit
// çağrılarını, chat ayarlarını (`Defaults`) ve `hidden` kümesini yönetir.
//
// Translation istendiğinde:
//   1. on-device language identification mesajın dilini tahmin eder.
//   2. Kaynak ve hedef dil (`target`) ML Kit'te biliniyorsa ve farklıysa,
//      translation modeli gerekirse indirilir ve metin çevrilir.
//   3. "Show Original" çeviriyi gizler; cached state korunur ve yeniden
//      kullanılır.
//
// State'ler mesaj key'ine göre tutulur; en eski key'ler `order` üzerinden
// `ChatTranslateRules.trimmed` ile atılır.
class ChatTranslator private constructor() {
    /** The chosen target language, or empty when none is set. */
    var targetSetting: String
        get() = Defaults.standard.string(targetKey) ?: ""
        set(value) {
            Defaults.standard.set(targetKey, value)
            clear() // re-translate with the new target
        }

    /** Whether to offer translation at all. Defaults to on. */
    var offer: Boolean
        get() = if (Defaults.standard.contains(offerKey)) Defaults.standard.bool(offerKey) else true
        set(value) {
            Defaults.standard.set(offerKey, value)
            _version.value += 1
        }

    val target: String get() = ChatTranslateRules.target(targetSetting, preferredLanguages())

    private val _states = MutableStateFlow<Map<String, State>>(emptyMap())
    val statesFlow: StateFlow<Map<String, State>> = _states.asStateFlow()
    val states: Map<String, State> get() = _states.value

    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    val hiddenFlow: StateFlow<Set<String>> = _hidden.asStateFlow()
    val hidden: Set<String> get() = _hidden.value

    private val _version = MutableStateFlow(0)
    /** Bumped when a detection arrives, the offer setting changes or the cache is cleared. */
    val version: StateFlow<Int> = _version.asStateFlow()

    private var order: List<String> = emptyList()
    private val detections = LinkedHashMap<String, Detection>()
    private val detecting = LinkedHashSet<String>()

    // MARK: - Requesting

    fun key(m: ChatMessage): String = ChatTranslateRules.cacheKey(m.id, m.text)

    fun state(m: ChatMessage): State = _states.value[key(m)] ?: State.idle
    fun isHidden(m: ChatMessage): Boolean = key(m) in _hidden.value

    /** Resume translating. A settled translation stays cached and shows. */
    fun request(m: ChatMessage) {
        val k = key(m)
        _hidden.value = _hidden.value - k
        // A settled translation is kept rather than reset to working, so asking again after "Show
        // Original" shows the cached text without translating again.
        if (_states.value[k] is State.done) return
        set(k, State.working)
    }

    /** Stop showing the translation without discarding it or recording anything. */
    fun showOriginal(m: ChatMessage) {
        _hidden.value = _hidden.value + key(m)
    }

    fun finish(k: String, text: String, from: String) {
        set(k, State.done(Done(text = text, from = from)))
    }
    fun fail(k: String) {
        set(k, State.failed("This message could not be translated."))
    }

    data class Detection(val language: String?, val confidence: Double)

    /** The message's cached language; identification runs in the background on first ask. */
    fun detected(m: ChatMessage): Detection {
        val k = key(m)
        detections[k]?.let { return it }
        /**
         * While an identification for this key is in flight, the answer is unknown, and no second
         * request is started.
         */
        if (k in detecting) return Detection(null, 0.0)

        detecting += k
        val client = LanguageIdentification.getClient()
        client.identifyPossibleLanguages(m.text)
            .addOnSuccessListener { candidates ->
                val top = candidates.firstOrNull()?.takeIf { it.languageTag != "und" }
                // ML Kit reports "und" when it cannot determine the language, and that is treated
                // the same as no candidate.
                detections[k] = Detection(top?.languageTag, top?.confidence?.toDouble() ?: 0.0)
                detecting.remove(k)
                _version.value += 1
            }
            .addOnFailureListener {
                // A failed identification is cached as unknown, so it is not retried for this key.
                // `version` is not bumped, because the unknown answer it gave is unchanged.
                detections[k] = Detection(null, 0.0)
                detecting.remove(k)
            }
            .addOnCompleteListener { client.close() }
        // Not known yet; `version` is bumped once the detection arrives.
        return Detection(null, 0.0)
    }

    /** The suspending form of [detected], for an explicit translation request. */
    suspend fun detect(m: ChatMessage): Detection {
        val k = key(m)
        detections[k]?.let { return it }
        val detected = try {
            // An identification error is cached as unknown, like an empty result, so later calls
            // return at once.
            val top = LanguageIdentification.getClient().use { it.identifyPossibleLanguages(m.text).awaitTask() }
                .firstOrNull()?.takeIf { it.languageTag != "und" }
            Detection(top?.languageTag, top?.confidence?.toDouble() ?: 0.0)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Detection(null, 0.0)
        }
        detections[k] = detected
        return detected
    }

    fun offers(m: ChatMessage): Boolean {
        // These cheap checks come first, so no identification starts for empty or deleted
        // messages.
        if (!offer || m.text.isEmpty() || m.isDeleted) return false
        val d = detected(m)
        return ChatTranslateRules.offers(true, m.text, d.language, d.confidence, target)
    }

    // MARK: - Translation

    /** Translate, downloading the model for the pair first if needed.
     *  Reports outcomes as state, never an alert. */
    suspend fun run(m: ChatMessage) {
        // Only a message put into working by `request` is translated. A repeated call after the
        // state settles does nothing.
        if (state(m) != State.working) return
        val k = key(m)
        try {
            val d = detect(m)
            val source = d.language?.let { TranslateLanguage.fromLanguageTag(mlCode(it)) }
            val ml = TranslateLanguage.fromLanguageTag(mlCode(target))

            // Fails when either the detected language or the target has no ML Kit translation
            // model.
            if (source == null || ml == null) { fail(k); return }
            if (source == ml) {
                // The source is non-null only when `d.language` is, so the assertion holds. Text
                // that is already in the target language is shown unchanged.
                finish(k, m.text, d.language!!)
                return
            }

            val translator = Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(ml)
                    .build()
            )
            try {
                translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).awaitTask()
                val result = translator.translate(m.text).awaitTask()
                finish(k, result, d.language!!)
            } finally {
                // The translator is closed whether the download or translation succeeds or throws.
                translator.close()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine ends instead of leaving a
            // failed state.
            throw e
        } catch (_: Exception) {
            fail(k)
        }
    }

    private fun set(k: String, s: State) {
        // Only a first insertion appends to `order`, so updates keep a key's place and the oldest
        // keys are dropped first.
        val isNew = _states.value[k] == null
        if (isNew) order = order + k
        var newStates = _states.value + (k to s)
        val trimmed = ChatTranslateRules.trimmed(order)
        if (trimmed.drop.isNotEmpty()) {
            order = trimmed.keep
            val dropSet = trimmed.drop.toSet()
            newStates = newStates - dropSet
            // Dropped keys also leave `hidden` and `detections`, so no entry outlives its state.
            _hidden.value = _hidden.value - dropSet
            trimmed.drop.forEach { detections.remove(it) }
        }
        _states.value = newStates
    }

    private fun clear() {
        // Detections are kept, because a message's language does not depend on the target.
        _states.value = emptyMap()
        _hidden.value = emptySet()
        order = emptyList()
        _version.value += 1
    }

    data class Done(val text: String, val from: String)

    sealed class State {
        object idle : State()
        object working : State()
        data class done(val value: Done) : State()
        data class failed(val why: String) : State()
    }

    companion object {
        /** Whether translation is available; always true here. */
        val available: Boolean get() = true

        /** The device's preferred language tags, in order. */
        fun preferredLanguages(): List<String> =
            LocaleList.getDefault().toLanguageTags().split(',').filter { it.isNotEmpty() }

        /** The ML Kit code for an identifier like `en` or `en-US`: its base language before any '-'. */
        internal fun mlCode(identifier: String): String =
            ChatTranslateRules.baseLanguage(identifier).substringBefore('-')

        const val targetKey = "chat.translateTo"
        const val offerKey = "chat.translateOffer"

        val shared: ChatTranslator by lazy { ChatTranslator() }
    }
}
