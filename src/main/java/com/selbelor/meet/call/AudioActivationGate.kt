package com.selbelor.meet.call

/**
 * Decides when the AUDIO ENGINE may actually run, gated on whether the OS has
 * activated this process's audio session.
 *
 * It records which audio domains are wanted and whether the system session is
 * known to be active, and turns each transition into the [Step] the caller
 * must apply to the engine. On a profile where the OS signals activation, the
 * engine may only run while the session is known to be active.
 *
 * It is pure (no I/O, no time, no `Dispatchers`); all state is guarded by one
 * lock.
 */
class AudioActivationGate(
    /**
     * Whether the OS signals activation on this profile. When false the engine
     * may run without waiting for any activation.
     */
    systemActivates: Boolean = false,
) {
    private val lock = Any()
    private var _systemActivates: Boolean = systemActivates
    private var _systemActive: Boolean = false
    /**
     * Wants persist across deactivation, so activated() can restart what was wanted before.
     */
    private var _wants: Wants = Wants.none

    /**
     * A bit set rather than an enum: several audio domains can be wanted at
     * the same time.
     */
    @JvmInline
    value class Wants(val rawValue: Int) {
        operator fun plus(other: Wants): Wants = Wants(rawValue or other.rawValue)
        /**
         * Only the bits in other are cleared. For example, playout+capture (0b101) minus playout
         * leaves 0b100. Removing an unwanted domain changes nothing.
         */
        operator fun minus(other: Wants): Wants = Wants(rawValue and other.rawValue.inv())
        /**
         * Every bit of other must be set, so contains(none) is always true.
         */
        fun contains(other: Wants): Boolean = (rawValue and other.rawValue) == other.rawValue
        val isEmpty: Boolean get() = rawValue == 0

        companion object {
            val playout = Wants(1 shl 0)
            val recording = Wants(1 shl 1)
            val capture = Wants(1 shl 2)
            val meter = Wants(1 shl 3)
            val none = Wants(0)
        }
    }

    /** What the caller must do to the engine. */
    enum class Step { start, stop, wait }

    /** Whether this profile gates on OS activation at all. */
    var systemActivates: Boolean
        get() = synchronized(lock) { _systemActivates }
        set(value) { synchronized(lock) { _systemActivates = value } }

    val systemActive: Boolean get() = synchronized(lock) { _systemActive }
    val wants: Wants get() = synchronized(lock) { _wants }

    /**
     * Whether the engine may run now: always when activation is not
     * signalled, otherwise only while the system session is active.
     */
    val mayRun: Boolean get() = synchronized(lock) { mayRunLocked() }

    /**
     * Whether the engine should run RIGHT NOW: it may run and at least one
     * domain is wanted.
     */
    val shouldRun: Boolean get() = synchronized(lock) { mayRunLocked() && !_wants.isEmpty }

    /**
     * Setting systemActivates returns no Step, so after changing it the caller must re-check
     * shouldRun itself.
     */
    private fun mayRunLocked(): Boolean = !_systemActivates || _systemActive

    /**
     * Record a want transition for a domain that is starting or stopping.
     *
     * - `want(what, on = true)` — the domain is added. Returns `.start` when
     *   the engine may run, otherwise `.wait`.
     * - `want(what, on = false)` — the domain is removed. Returns `.stop` when
     *   no domain remains wanted, otherwise `.wait`.
     *
     * The want is recorded whether or not the engine may run yet.
     */
    fun want(what: Wants, on: Boolean): Step = synchronized(lock) {
        // The want is recorded before deciding, so a later activated() sees it even when this call
        // returns wait.
        _wants = if (on) _wants + what else _wants - what
        if (on) {
            // Start is returned on every added domain while the engine may run, so the caller must
            // tolerate start on an engine that is already running.
            if (mayRunLocked()) Step.start else Step.wait
        } else {
            // Stop can be returned although the engine never started, for instance when every want
            // was added while waiting for activation.
            if (_wants.isEmpty) Step.stop else Step.wait
        }
    }

    /**
     * The OS activated the session. Returns `.start` when activation is
     * signalled on this profile and a domain is wanted.
     */
    fun activated(): Step = synchronized(lock) {
        _systemActive = true
        // Without activation signalling this returns wait, because want() already started the
        // engine.
        if (_systemActivates && !_wants.isEmpty) Step.start else Step.wait
    }

    /**
     * The OS deactivated the session. Returns `.stop` ONLY on a profile where
     * activation is signalled. `wants` is left intact, so a later
     * [activated] can restart the engine.
     */
    fun deactivated(): Step = synchronized(lock) {
        // The flag is tracked even when not gating, so turning systemActivates on later uses the
        // latest state.
        _systemActive = false
        if (_systemActivates) Step.stop else Step.wait
    }
}
