package com.selbelor.meet.core

import android.app.Application
import com.selbelor.meet.core.StandInPhone.until
import com.selbelor.meet.crypto.SecIdentity
import com.selbelor.meet.crypto.SecKey
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.relay.StandInRelay

/** Sign-in jobs of [MeetModel] against the relay stand-in (stubs/relay). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeetModelSignInTest {
    private val relay = StandInRelay()
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandInPhone.install(ctx)

    @After
    fun tearDown() = relay.close()

    /** An administrator's phone decides the one waiting request; returns its check code. */
    private suspend fun decide(approve: Boolean, reason: String = ""): String {
        val (key, cert) = relay.admin("Ada Admin", "ada@example.org")
        val admin = RelayClient(RelaySettings("localhost", relay.port, "127.0.0.1"),
            SecIdentity(SecKey("admin", key, cert.publicKey), cert), relay.ca)
        // single() fails the test unless exactly one request is pending.
        val item = AdminItem.from(admin.get("/v1/admin/pending").dicts("items")!!.single())
        admin.post("/v1/admin/decide", mapOf("kind" to item.kind, "id" to item.itemID, "approve" to approve, "reason" to reason))
        // Returning the check code lets the caller compare it with the one the enrolling phone
        // shows.
        return item.checkCode
    }

    @Test
    fun anInviteFileApprovedByAnAdminBecomesTheStoredIdentity() = runBlocking {
        val file = File(ctx.filesDir, "ann.lucidinvite").apply { writeBytes(relay.invite("Ann Able", "ann@example.org")) }
        val model = MeetModel()
        model.enroll(Invite.read(file).invite, "", "Ann's phone")
        assertEquals("Waiting for ${relay.organization} to approve this phone", model.waitingTitle)
        // The admin sees the same check code the phone shows while it waits.
        assertEquals(model.enrollment.value?.checkCode, decide(approve = true))
        until { model.phase.value == MeetModel.Phase.ready }

        // A new process: the model restores the identity, which the relay accepts.
        relay.release = mapOf("version" to "99.0", "build" to 1, "channel" to "App Tester", "link" to "")
        // A new model started after approval comes up ready from the stored identity.
        val again = MeetModel().apply { start() }
        assertEquals(MeetModel.Phase.ready, again.phase.value)
        assertEquals("Ann's phone", again.identity.value?.deviceLabel)
        again.checkVersionIfDue()
        assertEquals("99.0", again.updateAvailable.value?.version)

        again.removeThisPhone()
        // After removal, a brand-new model finds no identity and starts signed out.
        assertEquals(MeetModel.Phase.signedOut, MeetModel().phase.value)
    }

    @Test
    fun aCodeWithAPassphraseEnrolsAndAWrongPassphraseIsRefused() = runBlocking {
        val code = relay.code(relay.invite("Bea Code", "bea@example.org", passphrase = "open sesame"))
        val invite = Invite.parse(code.encodeToByteArray())
        val model = MeetModel()
        // A wrong passphrase throws with a message and leaves the model able to enroll again with
        // the right one.
        val wrong = runCatching { model.enroll(invite, "open says me", "Bea's phone") }.exceptionOrNull()
        assertEquals("The passphrase is wrong.", wrong?.message)
        model.enroll(invite, "open sesame", "Bea's phone")
        decide(approve = true)
        until { model.phase.value == MeetModel.Phase.ready }
        // A fresh model reads back the stored identity's email.
        assertEquals("bea@example.org", MeetModel().identity.value?.email)
    }

    @Test
    fun aRefusedEnrolmentEndsWithTheReason() = runBlocking {
        val model = MeetModel()
        model.enroll(Invite.parse(relay.code(relay.invite("Rex Ray", "rex@example.org")).encodeToByteArray()), "", "Rex's phone")
        decide(approve = false, reason = "We do not know this phone.")
        // The enrolment ends in the refused state with the admin's reason, and no identity is
        // stored.
        until { model.enrollment.value?.state == MeetModel.refused }
        assertEquals("We do not know this phone.", model.enrollment.value?.reason)
        assertNull(model.identity.value)
    }

    @Test
    fun passwordSignInEndsInAnApprovedIdentity() = runBlocking {
        // With approval set to auto there is no admin step, so the phase is ready as soon as
        // signIn returns.
        relay.user("pat", "correct horse", "Pat Pass", "pat@example.org", approval = "auto")
        val model = MeetModel()
        model.signIn("localhost:${relay.webPort}", "pat", "correct horse", "Pat's phone")
        assertEquals(MeetModel.Phase.ready, model.phase.value)
        assertEquals("pat@example.org", model.identity.value?.email)
    }

    @Test
    fun ssoSignInThroughTheStandInInstallsTheIdentity() = runBlocking {
        relay.person("Sam Sign", "sam@example.org")
        SSOTarget.managedSource = {
            mapOf("sso_url" to relay.webURL, "ca_sha256" to relay.caSHA256, "sso_org" to relay.ssoOrg,
                "server" to "localhost", "port" to relay.port, "address" to "127.0.0.1")
        }
        val model = MeetModel()
        val sso = SSOSignIn.shared
        sso.loadProviders()
        sso.begin("Sam Sign", "sam@example.org", "Sam's phone", sso.providers.value.single().id)
        // The step's text is the assertion message, shown if begin stops short of ready.
        assertTrue(sso.step.value.toString(), sso.step.value is SSOSignIn.Step.ready)
        var page = ""
        // openAuthTab captures the URL a browser would open and reports success.
        sso.openAuthTab = { page = it; true }
        sso.openBrowser()
        // The browser: the identity provider's page sends it back to the app.
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        sso.authTabResult(back)
        until { model.phase.value == MeetModel.Phase.ready }
        // The installed certificate is marked as obtained through SSO.
        assertTrue(model.identity.value!!.cert!!.viaSSO)
    }
}
