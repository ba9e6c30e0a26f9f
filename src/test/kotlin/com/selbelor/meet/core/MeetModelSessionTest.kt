/*
 * Drives MeetModel's live session against a StandInRelay with one model per person. Each model is
 * signed in through StandInPhone and collected in models, so tearDown stops it before the relay
 * closes. The tests cover presence, call invites with answer and decline, an admin approving a
 * second device and making a person invite, sending a text over a phone line, and the relay
 * demanding an update. Steps that wait on relay pushes poll with until.
 */
package com.selbelor.meet.core

import android.app.Application
import com.selbelor.meet.core.StandInPhone.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.StandInRelay

/** The live session of [MeetModel] against the relay stand-in (stubs/relay), each person on a
 *  phone of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeetModelSessionTest {
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()
    private val models = ArrayList<MeetModel>()

    @Before
    fun setUp() = StandInPhone.install(ctx)

    @After
    fun tearDown() {
        models.forEach { it.stopTrying() }
        relay.close()
    }

    /** [name], signed in by password and approved at once, with the session open. */
    private fun signedIn(name: String, email: String) = StandInPhone.signedIn(relay, name, email).also { models += it }

    @Test
    fun helloShowsTheOtherPersonAndInvitesRingThere() = runBlocking {
        val ann = signedIn("Ann Able", "ann@example.org")
        val ben = signedIn("Ben Best", "ben@example.org")
        // Waits until the other person shows as online, so the invite below has a live target.
        until { ann.people.value.any { it.principal == "ben@example.org" && it.online } }
        var joined = ""
        ben.onJoinRequest = { room, _ -> joined = room }

        // invite hands back the room name and the empty map it was given.
        assertEquals("standup" to emptyMap<String, Any?>(), ann.invite(listOf("ben@example.org"), "standup", emptyMap()))
        until { ben.incomingCall.value != null }
        assertEquals("Ann Able", ben.incomingCall.value?.fromName)
        ben.answerIncoming()
        // Answering calls onJoinRequest with the invited room, here standup.
        assertEquals("standup", joined)

        ann.invite(listOf("ben@example.org"), "retro", emptyMap())
        // Waits for the room to be retro specifically, not just for any incoming call.
        until { ben.incomingCall.value?.room == "retro" }
        ben.declineIncoming()
        // Declining sends the caller a notice naming the decliner; afterwards the callee holds no
        // invites and no queued declines.
        until { ann.callerNotices.value == listOf("Ben Best declined.") }
        assertTrue(ben.invites.value.isEmpty() && ben.queuedDeclines.isEmpty())
    }

    @Test
    fun anAdminApprovesAnotherDeviceAndInvitesAPerson() = runBlocking {
        // Ada is made an admin on the relay before she signs in.
        relay.admin("Ada Admin", "ada@example.org")
        val ada = signedIn("Ada Admin", "ada@example.org")
        val ben = signedIn("Ben Best", "ben@example.org")
        ben.requestNewDevice("Ben's tablet")
        assertEquals("Ben's tablet", ben.pendingDeviceAdds.value.single().label)
        until { ada.adminItems.value.isNotEmpty() }
        val item = ada.adminItems.value.single()
        // The single pending item is a seed request for the person adding a device.
        assertEquals("seed ben@example.org", "${item.kind} ${item.principal}")
        ada.decide(item, approve = true, reason = "")
        until { ben.newDeviceInvite.value != null }
        val device = Invite.read(ben.newDeviceInvite.value!!.url).invite
        assertEquals("ben@example.org device", "${device.email} ${device.origin}")
        // Approval clears both the requester's pending adds and the admin's queue.
        assertTrue(ben.pendingDeviceAdds.value.isEmpty() && ada.adminItems.value.isEmpty())

        ada.makePersonInvite("Cy Cole", "Cy@Example.org")
        val made = ada.personInvite.value!!
        // The person invite's email is lowercased, and its code and its file carry the same
        // invite.
        assertEquals("cy@example.org", Invite.parse(made.code.encodeToByteArray()).email)
        assertEquals("Cy Cole", Invite.read(made.url).invite.name)
    }

    @Test
    fun aTextSentIsListedInItsThread() = runBlocking {
        // Gives the person a phone line on the relay before sign-in, so the model reports SMS as
        // available.
        relay.phoneLine("ann@example.org", "+19415550100")
        val ann = signedIn("Ann Able", "ann@example.org")
        assertTrue(ann.phone.value.sms)
        assertEquals("sent", ann.sendSms("+19415550123", "Running late").status)
        val thread = ann.smsThreads().single()
        assertEquals("+19415550123 Running late", "${thread.number} ${thread.lastText}")
        assertEquals(listOf("Running late"), ann.smsHistory("+19415550123").map { it.text })
    }

    @Test
    fun aRelayRefusingThisBuildSetsUpdateRequired() {
        val ann = signedIn("Ann Able", "ann@example.org")
        relay.updateRequired = "Update Lucid Meet to go on."
        ann.reconnect()
        // Waits for both the update reason and presence going off after reconnect.
        until { ann.updateRequired.value != null && ann.presenceState.value == "off" }
        assertEquals("Update Lucid Meet to go on.", ann.updateRequired.value?.reason)
    }
}
