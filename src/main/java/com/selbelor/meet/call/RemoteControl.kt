package com.selbelor.meet.call

import com.selbelor.meet.core.ControlState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * My side of remote-controlling a presenter's screen: requesting and releasing
 * control, and sending my input events to the presenter while I hold it.
 */
class RemoteControl private constructor() {
    private val stage: CallStage
        get() = CallStage.shared

    /**
     * Main.immediate keeps tx, flushTask and the flows on one thread; SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var engine: CallEngine? = null

    /** Whether I'm controlling the presenter's screen right now. */
    private val _controlling = MutableStateFlow(false)
    val controlling: StateFlow<Boolean> = _controlling.asStateFlow()

    // MARK: - What the stage asks itself

    /** The presenter whose screen I was given control of. */
    private val _presenter = MutableStateFlow("")
    val presenter: StateFlow<String> = _presenter.asStateFlow()

    val presenterName: String
        get() {
            // Before any grant, _presenter is empty, so this falls back to the current presenter.
            val p = _presenter.value.ifEmpty { stage.presenter?.peer ?: "" }
            // shownName is used only when the stage presenter is the same peer; otherwise the name
            // is looked up.
            return stage.presenter?.takeIf { it.peer == p }?.shownName ?: stage.name(p)
        }

    val mode: ControlRules.Mode
        get() = ControlRules.mode(
            stage.presenter?.peer,
            stage.stage.value.control,
            stage.myPeer,
            stage.media.value,
        )

    // MARK: - Wiring

    /** Chain onto the engine's data and leave callbacks, keeping the previous handlers. */
    fun attach(engine: CallEngine) {
        this.engine = engine
        val prevData = engine.onDataText
        // The previous handler runs first, so an earlier subscriber still sees every message
        // before remote control handles it.
        engine.onDataText = { peer, text -> prevData?.invoke(peer, text); received(peer.id, text) }
        val prevLeft = engine.onLeft
        // Leaving the call always ends control locally, after any earlier leave handler.
        engine.onLeft = { prevLeft?.invoke(); close() }
    }

    /** What the authoritative state means for us. Called on every change. */
    fun stageChanged(old: ControlState?, state: ControlState?, why: String, by: String) {
        val me = stage.myPeer
        // Without my own peer id no controller or request match is possible.
        if (me.isEmpty()) return
        // by is compared with stage.me, not myPeer, so announcements are skipped only for my own
        // actions.
        val byMe = by.isNotEmpty() && by == stage.me
        val name = stage.name((state ?: old)?.presenter ?: "")

        // Did I just get a yes?
        val oldCtl = old?.controller == me
        val newCtl = state?.controller == me
        // A fresh grant resets the warning, the queue and the escape gate, so nothing carries over
        // from an earlier session.
        if (newCtl && !oldCtl && state != null) {
            _presenter.value = state.presenter
            _controlling.value = true
            warned = false
            tx = mutableListOf()
            escape = EscapeGate()
            stage.say("$name gave you control of their screen.")
        } else if (oldCtl && !newCtl) {
            close()
            if (!byMe) {
                stage.say(if (why == "control_take_back") "$name took back control" else "Control of $name's screen ended")
            }
        }

        if (old?.requests?.contains(me) == true) {
            val still = state?.requests?.contains(me) == true
            // Only a request removed with the reason control_deny is announced; a cancel or a
            // grant says nothing here.
            if (!still && why == "control_deny") {
                stage.say("$name declined your request to control their screen")
            }
        }
    }

    // MARK: - Requesting

    suspend fun request() {
        val name = stage.presenter?.shownName ?: "the presenter"
        if (stage.act("control_request")) stage.say("You asked $name for control of their screen.")
    }

    suspend fun cancelRequest() {
        if (stage.act("control_cancel")) stage.say("You withdrew your request for control.")
    }

    suspend fun release() {
        val name = presenterName
        // Closing first stops queued input before the cancel is sent.
        close()
        if (stage.act("control_cancel")) stage.say("You stopped controlling $name's screen")
    }

    fun perform(mode: ControlRules.Mode) {
        scope.launch {
            when (mode) {
                ControlRules.Mode.request -> request()
                ControlRules.Mode.cancel -> cancelRequest()
                ControlRules.Mode.release -> release()
                ControlRules.Mode.none -> {}
            }
        }
    }

    // MARK: - Driving the presenter's screen

    private var tx: MutableList<ControlEvent> = mutableListOf()
    private var flushTask: Job? = null

    /** Decides when escape presses should give control back. */
    private var escape = EscapeGate()

    private fun close() {
        _controlling.value = false
        flushTask?.cancel()
        flushTask = null
        tx = mutableListOf()
    }

    /** Queue input events for the presenter; they are flushed together shortly after. */
    fun send(events: List<ControlEvent>) {
        // Input outside a grant, or an empty list, is dropped rather than queued.
        if (!_controlling.value || events.isEmpty()) return
        tx.addAll(events)
        // At most one flush is pending; events arriving within the 17 ms window join the same
        // batch.
        if (flushTask == null) {
            flushTask = scope.launch {
                delay(17) // ~60 Hz
                flush()
            }
        }
    }

    /** The controlling side's escape key. When the gate trips, control is released. */
    fun pressEscape() {
        if (escape.press(System.currentTimeMillis())) {
            scope.launch { release() }
        } else {
            send(listOf(ControlKey.escape.event))
        }
    }

    private fun flush() {
        // Cleared first, so a send during this flush schedules a new one.
        flushTask = null
        val frames = ControlRules.coalesce(tx)
        // The queue is emptied even when nothing is sent below, so undelivered input is dropped,
        // not retried.
        tx = mutableListOf()
        val engine = engine ?: return
        if (frames.isEmpty()) return
        // Re-check before sending: control may have ended mid-tap.
        if (stage.stage.value.control?.controller != stage.myPeer) return

        // Deliver straight to the presenter's peer.
        val connection = engine.peer(_presenter.value)
        if (connection == null) {
            // Warn once instead of dropping the input in silence.
            warnNoPath()
            return
        }
        for (batch in ControlRules.batches(frames)) {
            // The first failed batch stops the loop; the remaining batches are dropped.
            if (!engine.send(batch, connection)) {
                warnNoPath()
                return
            }
        }
    }

    private var warned = false

    private fun warnNoPath() {
        // Reset only on a new grant, so the warning shows at most once per grant.
        if (warned) return
        warned = true
        stage.say("No direct connection to ${presenterName} yet: your input is not reaching their screen.")
    }

    private fun received(peer: String, text: String) {
        // Only notes from my presenter, and only once I've been given control.
        if (_presenter.value.isEmpty() || peer != _presenter.value) return
        val message = ControlRules.note(text) ?: return
        stage.say("$presenterName's computer: $message")
    }

    companion object {
        val shared by lazy { RemoteControl() }
    }
}
