package com.selbelor.meet.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/// A derived, read-only projection over [source] — every `.value` reads through, so the
/// projection can never drift from the owner's actual truth.
internal class MappedStateFlow<T, R>(
    private val source: StateFlow<T>, private val f: (T) -> R,
) : StateFlow<R> {
    /**
     * f runs on every read; nothing is cached.
     */
    override val value: R get() = f(source.value)
    /**
     * The replay cache always holds exactly one value, computed now.
     */
    override val replayCache: List<R> get() = listOf(value)
    override suspend fun collect(collector: FlowCollector<R>): Nothing {
        source.map { f(it) }.collect(collector)
        // A StateFlow's collect never returns, so this only satisfies the Nothing return type.
        throw IllegalStateException("a StateFlow never completes")
    }
}
