/*
 * Keeps the call's whiteboard as observable flows and syncs it with the server through a
 * CallEngine. Local edits change the flows at once, then send posts the matching op to /v1/board
 * on a main-thread scope and runs a reversing closure if the post throws. Inbound events arrive
 * through apply, and load replaces strokes and lock state from a GET. Without an engine from
 * reset, load does nothing and edits stay local only.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.BoardStroke
import com.selbelor.meet.core.CGPoint
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Collaborative whiteboard for the call. Local changes are applied at once and rolled back
 * if posting them fails; host/presenter may draw while the board is locked.
 */
class CallBoard {
    private var engine: CallEngine? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _strokes = MutableStateFlow<List<BoardStroke>>(emptyList())
    val strokes: StateFlow<List<BoardStroke>> = _strokes.asStateFlow()
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()
    val open = MutableStateFlow(false)
    private val _activeBy = MutableStateFlow<String?>(null)
    val activeBy: StateFlow<String?> = _activeBy.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    /**
     * Ids of strokes added on this device, oldest first; undo pops the last, while a clear, a
     * reset or an erase of those ids drops them.
     */
    private var mine = mutableListOf<String>()

    fun reset(engine: CallEngine) { this.engine = engine; clearLocal() }
    fun clearLocal() {
        _strokes.value = emptyList(); _locked.value = false; _activeBy.value = null; mine = mutableListOf(); _error.value = ""
    }

    suspend fun load() {
        val e = engine ?: return
        try {
            val res = e.get("/v1/board", emptyMap())
            @Suppress("UNCHECKED_CAST") val m = res as Map<String, Any>
            val arr = m["strokes"] as? List<Any> ?: emptyList()
            // Entries that BoardStroke.from rejects are dropped silently rather than failing the
            // whole load.
            _strokes.value = arr.mapNotNull { BoardStroke.from(it) }
            _locked.value = m["locked"] as? Boolean ?: false
            // A non-empty board loaded while closed raises the chip with no author, unless a board
            // event that came first named one.
            if (_strokes.value.isNotEmpty() && !open.value) _activeBy.value = _activeBy.value ?: ""
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the broad Exception catch below cannot swallow coroutine
            // cancellation.
            throw ce
        } catch (ex: Exception) {
            // A 404 is not logged.
            if ((ex as? MeetError)?.status != 404) e.model?.log?.invoke("board: load ${getLocalizedDescription(ex)}")
        }
    }

    /** Apply an inbound `board` event. */
    fun apply(e: Map<String, Any?>) {
        // Yields an empty list unless ids is a list holding only strings, so ["a", 3] makes undo
        // or erase remove nothing.
        val byIds = (e["ids"] as? List<*>)?.takeIf { l -> l.all { it is String } }?.map { it as String }
            ?: emptyList()
        // A missing, non-string or unknown op returns before activeBy is touched.
        when (e["op"] as? String ?: return) {
            "stroke" -> {
                val s = BoardStroke.from(e["stroke"]) ?: return
                val list = _strokes.value.toMutableList()
                // A stroke whose id is already present replaces it in place, keeping its stacking
                // order; a new id goes on top.
                val i = list.indexOfFirst { it.id == s.id }
                if (i >= 0) list[i] = s else list.add(s)
                _strokes.value = list
            }
            "undo", "erase" -> _strokes.value = _strokes.value.filterNot { it.id in byIds }
            "clear" -> { _strokes.value = emptyList(); mine = mutableListOf() }
            "lock" -> (e["locked"] as? Boolean)?.let { _locked.value = it }
            else -> return
        }
        // While the board is closed, each handled event raises the chip naming its sender, or ""
        // when by is absent.
        if (!open.value) _activeBy.value = e["by"] as? String ?: ""
    }

    fun dismissChip() { _activeBy.value = null }

    /**
     * Host or presenter may draw even while the board is locked.
     */
    val mayDraw: Boolean
        get() = !_locked.value || CallStage.shared.isHost() || CallStage.shared.amPresenter

    fun add(stroke: BoardStroke) {
        // The author is always restamped with the local identity, whatever the caller passed.
        val s = stroke.copy(by = CallStage.shared.me)
        _strokes.value = _strokes.value + s
        mine.add(s.id)
        send(mapOf("op" to "stroke", "stroke" to s.wire),
            undo = { _strokes.value = _strokes.value.filterNot { it.id == s.id }; mine.removeAll { it == s.id } })
    }

    fun erase(ids: List<String>) {
        if (ids.isEmpty()) return
        val removed = _strokes.value.filter { it.id in ids }
        _strokes.value = _strokes.value.filterNot { it.id in ids }
        mine.removeAll { it in ids }
        // On failure the removed strokes are appended, so they return on top rather than at their
        // old depth, and mine is not restored.
        send(mapOf("op" to "erase", "ids" to ids), undo = { _strokes.value = _strokes.value + removed })
    }

    fun undo() {
        if (mine.isEmpty()) return
        // Only the id is taken locally; the posted undo op carries no id.
        val id = mine.removeAt(mine.size - 1)
        val s = _strokes.value.filter { it.id == id }
        _strokes.value = _strokes.value.filterNot { it.id == id }
        // A failed post re-adds the stroke on top and puts its id back at the end of mine.
        send(mapOf("op" to "undo"), undo = { _strokes.value = _strokes.value + s; mine.add(id) })
    }

    fun clearAll() {
        val snapshot = _strokes.value
        _strokes.value = emptyList(); mine = mutableListOf()
        send(mapOf("op" to "clear"), undo = { _strokes.value = snapshot })
    }

    fun setLocked(on: Boolean) {
        val prev = _locked.value
        _locked.value = on
        send(mapOf("op" to "lock", "locked" to on), undo = { _locked.value = prev })
    }

    private fun send(body: Map<String, Any>, undo: () -> Unit) {
        val e = engine ?: return
        // Cleared on each send; a failed post sets it after the undo closure runs.
        _error.value = ""
        scope.launch {
            try {
                e.post("/v1/board", body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                undo(); _error.value = getLocalizedDescription(ex)
            }
        }
    }

    /** Returns the id of the topmost stroke hit at [p], or null. */
    fun hit(p: CGPoint, tolerance: Double): String? {
        // Scans from the last stroke, the topmost, so the first hit wins.
        for (s in _strokes.value.asReversed()) {
            if (s.tool == BoardStroke.Tool.shape || s.tool == BoardStroke.Tool.text) {
                if (s.points.isEmpty()) continue
                val mnx = s.points.minOf { it.x }; val mxx = s.points.maxOf { it.x }
                val mny = s.points.minOf { it.y }; val mxy = s.points.maxOf { it.y }
                // Text gets four times the tolerance, e.g. 5 becomes 20; box bounds include the
                // minimum and exclude the maximum.
                val pad = if (s.tool == BoardStroke.Tool.text) tolerance * 4 else tolerance
                if (p.x >= mnx - pad && p.x < mxx + pad && p.y >= mny - pad && p.y < mxy + pad) return s.id
            } else {
                // Only the stored points are tested, so a click on a long segment between two
                // distant points misses.
                if (s.points.any { Math.hypot(it.x - p.x, it.y - p.y) <= tolerance }) return s.id
            }
        }
        return null
    }
}
