package com.selbelor.meet.core

import android.app.Application
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RelaySelectorTest {
    private var now = 1_000_000L
    private val sel = RelaySelector { now }
    private val a = RelayNode("a", "a.example", 443, "", "eu", 0)
    private val b = RelayNode("b", "b.example", 443, "", "us", 1)
    private val c = RelayNode("c", "c.example", 443, "", "ap", 1)
    private val all = listOf(a, b, c)

    /** The seconds [node] stays down after a failure now. */
    private fun cooldown(node: RelayNode): Long {
        val start = now
        while (sel.isDown(node)) now += 1000
        return (now - start) / 1000
    }

    @Test
    fun failedNodeCoolsDownWithDoublingBackoff() {
        assertEquals(a, sel.pick(all))
        val waits = (1..7).map { sel.failed(a); assertEquals(b, sel.pick(all)); cooldown(a) }
        assertEquals(listOf(30L, 60L, 120L, 240L, 480L, 600L, 600L), waits)
        assertEquals(a, sel.pick(all))
        // An answer clears the history; the next failure starts at 30 s again.
        sel.answered(c)
        assertEquals(c, sel.pick(all))
        sel.failed(c); assertEquals(a, sel.pick(all)); assertEquals(30L, cooldown(c))
        // All down: the node whose cool-down ends first (a is on 600 s, c on 60 s).
        sel.failed(a); now += 10_000; sel.failed(b); sel.failed(c)
        assertFalse(sel.anyUp(all))
        assertEquals(b, sel.pick(all))
    }

    @Test
    fun refusalMovesToTheHintedHeadAndOtherErrorsDoNotCoolDown() {
        val standby = MeetError.Http(503, "standby", mapOf("code" to "standby", "active" to "c"))
        assertTrue(sel.failed(a, standby))
        assertEquals("c", sel.activeKey)
        assertEquals(listOf(c, a, b), sel.order(all))
        assertEquals(5L, cooldown(a))
        // A transport failure after a refusal starts at the minimum.
        assertTrue(sel.failed(a, java.io.IOException("reset")))
        assertEquals(30L, cooldown(a))
        // Within the refusal window, with every node down, retry when the first comes back (at most 5 s).
        now = 2_000_000L
        sel.failed(b, MeetError.Http(503, "fenced", mapOf("code" to "fenced")))
        assertEquals(5000L, sel.retryIn(listOf(b)))
        assertNull(sel.retryIn(listOf(a, b)))
        // Bad input: answers from a reachable node and cancellation are not node failures.
        assertFalse(sel.failed(a, MeetError.Http(503, "busy", mapOf("code" to "overloaded"))))
        assertFalse(sel.failed(a, MeetError.Http(500, "oops")))
        assertFalse(sel.failed(a, CancellationException()))
        assertFalse(sel.isDown(a))
    }

    @Test
    fun ordersByPriorityThenRoundTripAndNamesTheRegion() {
        assertEquals(all, sel.order(all))
        // Smoothed: 200 then 40 gives 160 ms, slower than c's 100.
        sel.measured(c, 100.0); sel.measured(b, 200.0); sel.measured(b, 40.0)
        assertEquals(listOf(a, c, b), sel.order(all))
        assertNull(RelaySelector.region(a, all))
        assertEquals("us", RelaySelector.region(b, all))
        // A fresh directory gives its nodes; a stale one (bad input) falls back to the enrollment relay.
        val dir = RelayDirectory("x", 1, issued = 1000, expires = 2000, all, ByteArray(0), "")
        val relay = RelaySettings("relay.example", 443, "")
        assertEquals(all, RelaySelector.nodes(relay, dir, 1500))
        assertEquals(listOf(RelayNode.enrollment(relay)), RelaySelector.nodes(relay, dir, 2000))
        assertEquals("relay.example", RelaySelector.nodes(relay, null, 1500).single().key)
    }
}
