package com.selbelor.meet.callui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CameraFrameSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SurfaceTextureHelper
import kotlin.math.roundToInt

/**
 * Drives sharing the device screen into the call, in two modes, `app` and
 * `system`.
 *
 * Both feed [ScreenCapturerAndroid] frames into the engine's share track; only
 * the mode reported to the UI differs. Capture needs the user's consent and a
 * running foreground service, so starting a share goes through a consent
 * request, then [consentResult], then [serviceStarted].
 */
class ScreenShare private constructor() {

    enum class Mode { none, app, system }

    private val _mode = MutableStateFlow(Mode.none)
    val mode: StateFlow<Mode> = _mode.asStateFlow()

    /** True while a consent request is outstanding; it expires after two
     *  minutes. */
    private val _waiting = MutableStateFlow(false)
    val waiting: StateFlow<Boolean> = _waiting.asStateFlow()

    private val _consentRequest = MutableStateFlow(0)
    internal val consentRequest: StateFlow<Int> = _consentRequest.asStateFlow()

    /** Projection stops are posted to the main looper, so all state is touched
     *  on the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var capturer: ScreenCapturerAndroid? = null
    private var helper: SurfaceTextureHelper? = null
    private var engine: CallEngine? = null
    private var watch: Job? = null
    private var expiry: Job? = null
    private var failed: ((String) -> Unit)? = null

    private var consent: Intent? = null
    private var wanted = Mode.none

    /** Bumped for each capture so a stale stop callback cannot tear down its
     *  successor. */
    private var generation = 0

    fun pickSystemBroadcast(engine: CallEngine, failed: (String) -> Unit) {
        if (_mode.value == Mode.system) return
        ask(engine, Mode.system, failed)
    }

    fun startInApp(engine: CallEngine, failed: (String) -> Unit) {
        if (_mode.value != Mode.none) return
        stopWaiting()
        ask(engine, Mode.app, failed)
    }

    private fun ask(engine: CallEngine, kind: Mode, failed: (String) -> Unit) {
        this.engine = engine
        this.failed = failed
        wanted = kind
        _waiting.value = true
        expiry?.cancel()
        expiry = scope.launch {
            delay(120_000)
            if (_waiting.value) stopWaiting()
        }
        _consentRequest.value += 1
    }

    /**
     * Called from the UI with the result of the system consent dialog. On
     * success the foreground service is started; capture begins in
     * [serviceStarted].
     */
    internal fun consentResult(context: Context, resultCode: Int, data: Intent?) {
        val engine = this.engine
        if (!_waiting.value || engine == null) return
        if (resultCode != Activity.RESULT_OK || data == null) {
            stopWaiting()
            return
        }
        // If the call has already ended there is no call to share into, so do
        // not hold this consent for a service that is never started.
        if (!engine.joined.value) {
            stopWaiting()
            return
        }
        consent = data
        try {
            context.startForegroundService(Intent(context, ScreenShareService::class.java))
        } catch (e: Exception) {
            // Starting the service can throw; surface it as an error rather than
            // crashing the UI.
            consent = null
            stopWaiting()
            failed?.invoke("Could not get ready to share the screen: ${e.message ?: e}")
        }
    }

    /**
     * Runs once the foreground service is up. The capturer is created here and
     * never before.
     */
    internal fun serviceStarted(service: ScreenShareService) {
        val engine = this.engine
        val data = consent
        consent = null
        // With no call or no consent there is nothing to cast into, so the
        // service is not left running.
        if (engine == null || data == null || !engine.joined.value) {
            stopWaiting()
            service.stopSelf()
            return
        }

        // A capture already running is ended without stopping the service,
        // which the new one needs.
        if (_mode.value != Mode.none) endCapture(stopService = false)

        expiry?.cancel()
        expiry = null
        _waiting.value = false

        val gen = ++generation
        val handler = Handler(Looper.getMainLooper())
        val capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // The projection can be stopped from outside the app; end the
            // capture then.
            //
            // Guarded by the generation, since the callback arrives later and
            // would otherwise tear down the capture which has replaced this one.
            override fun onStop() {
                handler.post {
                    if (generation == gen) projectionEnded(message = null)
                }
            }
        })
        var created: SurfaceTextureHelper? = null
        try {
            val helper = SurfaceTextureHelper.create(
                "ScreenShare",
                CallEngine.eglBase.eglBaseContext,
            )
            created = helper
            val observer = CameraFrameSink.screen.attach(engine.startShare())
            capturer.initialize(helper, service.applicationContext, observer)

            // Scale so the longer side is at most [maxSide], keeping both
            // dimensions even.
            val metrics = service.resources.displayMetrics
            val scale = minOf(
                1.0,
                maxSide.toDouble() / maxOf(metrics.widthPixels, metrics.heightPixels),
            )
            val width = (metrics.widthPixels * scale / 2.0).roundToInt() * 2
            val height = (metrics.heightPixels * scale / 2.0).roundToInt() * 2

            capturer.startCapture(width, height, fps)
            this.helper = helper
            this.capturer = capturer

            _mode.value = wanted
            watchEngine(engine)
        } catch (e: Exception) {
            // A half-built capture is not left holding a surface.
            capturer.dispose()
            created?.dispose()
            helper?.dispose()
            helper = null
            engine.stopShare()
            service.stopSelf()
            failed?.invoke("Could not get ready to share the screen: ${e.message ?: e}")
        }
    }

    /** The projection stopped outside the app. */
    private fun projectionEnded(message: String?) {
        val engine = this.engine ?: return
        val wasSharing = _mode.value != Mode.none

        endCapture(stopService = true)
        if (wasSharing) engine.stopShare()

        message?.let { failed?.invoke(it) }
    }

    private fun stopWaiting() {
        expiry?.cancel()
        expiry = null
        _waiting.value = false
        consent = null
    }

    /**
     * Tears down the capturer and its helper, optionally stopping the
     * foreground service.
     */
    private fun endCapture(stopService: Boolean) {
        watch?.cancel()
        watch = null
        generation += 1

        capturer?.let {
            // A capture already ended by an interruption has nothing left to
            // stop.
            try { it.stopCapture() } catch (_: Exception) {}
            it.dispose()
        }
        capturer = null
        helper?.dispose()
        helper = null
        _mode.value = Mode.none

        if (stopService) {
            val context = CallEngine.shared.context
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }

    /** Ends any capture or pending consent and stops the engine's share. */
    fun stop(engine: CallEngine) {
        when (_mode.value) {
            Mode.app, Mode.system -> {
                endCapture(stopService = true)
                engine.stopShare()
            }
            Mode.none -> {
                stopWaiting()
                engine.stopShare()
            }
        }
    }

    /** Releases a capture whose track was ended from elsewhere. */
    private fun watchEngine(engine: CallEngine) {
        watch?.cancel()
        watch = scope.launch {
            engine.sharing.drop(1).collect { still ->
                if (!still) engineStopped()
            }
        }
    }

    private fun engineStopped() {
        if (_mode.value == Mode.none) {
            watch?.cancel()
            watch = null
            return
        }
        endCapture(stopService = true)
    }

    companion object {
        /** Capture frame rate. */
        const val fps = 12

        /** Longest side of the captured frames, in pixels. */
        const val maxSide = 1280

        val shared: ScreenShare by lazy { ScreenShare() }
    }
}
