package com.selbelor.meet.core

import com.google.firebase.messaging.FirebaseMessaging
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.PushSealStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The app-level owner of FCM push: token management, relay registration (the seal key) and
 * lifecycle. Chat bridging goes through [NotifyChatBridge].
 */
class AppPushService private constructor() : PushService {
    companion object {
        /**
         * One lazily created instance serves the whole app, so hooks and registration state exist
         * once.
         */
        val shared: AppPushService by lazy { AppPushService() }
    }

    /** Whether the connected relay offers device push (default false). */
    private val _relayPush = MutableStateFlow(false)
    val relayPush: StateFlow<Boolean> = _relayPush.asStateFlow()

    /** Whether the relay opted into VoIP delivery for this device. */
    private val _relayVoIP = MutableStateFlow(false)
    val relayVoIP: StateFlow<Boolean> = _relayVoIP.asStateFlow()

    /**
     * These fields are read and written both from callers' threads and from the main-dispatched
     * scope.
     */
    @Volatile private var model: MeetModel? = null
    @Volatile private var token: String? = null
    @Volatile private var registered: String? = null
    /**
     * Conversation id from a tapped notification, kept until resolve() matches it or sign-out
     * clears it.
     */
    @Volatile private var pendingC: String? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs inline
     * when already on main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val keyAccount = KeychainGroup.SharedItem.pushThreadKey.rawValue

    override fun attach(model: MeetModel) {
        // Re-attaching the same model is a no-op, so the hook is not re-added and the hello is not
        // replayed twice.
        if (this.model === model) return
        this.model = model
        // Relay-hello capabilities → react. Re-registers on every fresh hello.
        model.helloHooks.put("push") { h -> hello(h) }
        // Replay a hello captured BEFORE push wired.
        if (model.lastHello.isNotEmpty()) hello(model.lastHello)
    }

    private fun hello(h: Map<String, Any>) {
        _relayPush.value = PushRules.relayOffersPush(h)
        if (!_relayPush.value) {
            // Relay can't push: drop the registration state and the stored key.
            registered = null
            _relayVoIP.value = false
            SecureStore.shared.remove("com.selbelor.LucidMeet.chat-e2ee", keyAccount)
            return
        }
        scope.launch {
            val t = try {
                FirebaseMessaging.getInstance().token.await()
            } catch (e: Exception) {
                model?.log?.invoke("push: no token: ${e.message}")
                null
            }
            // Without a fresh one, the token kept from before this hello is registered.
            (t ?: token)?.let { gotToken(it) }
        }
    }

    /** FCM token arrived or rotated. */
    fun gotToken(t: String) {
        token = t
        registerIfChanged()
    }

    private fun registerIfChanged() {
        // A token arriving before a push-capable hello is kept and registered once the hello
        // comes.
        if (!_relayPush.value || token == null) return
        scope.launch { register() }
    }

    private suspend fun register() {
        val t = token ?: return
        val m = model ?: return
        val client = m.client ?: return
        if (!_relayPush.value || !PushRules.validToken(t) || m.session.isEmpty()) return
        val key = try {
            // Seal key: rotate when due, then take the current one.
            PushSealStore.rotateIfDue(Instant.now())
            PushSealStore.current()
        } catch (e: Exception) {
            m.log("push: no seal key: $e")
            return
        }
        val body = PushRules.registerBody(
            session = m.session, token = t,
            seal = key.publicRaw, sk = key.sk)
        // Identical bodies give identical signatures, so an unchanged registration is not posted
        // again.
        val sig = PushRules.registrationKey(body)
        if (registered == sig) return
        try {
            val resp = client.post("/v1/push/register", body)
            // Keep the key the relay returned so tapped notifications can be matched.
            PushRules.key(resp)?.let {
                SecureStore.shared.setData(it, "com.selbelor.LucidMeet.chat-e2ee", keyAccount)
            }
            // Set only after a successful post, so a failed attempt is retried on the next hello
            // or token.
            registered = sig
            // VoIP is on only when the response holds exactly true.
            _relayVoIP.value = resp["voip"] == true
            m.log("push: registered (android) voip=${_relayVoIP.value} " +
                "secure_hardware=${key.inSecureEnclave}")
            // Runs after the key is stored so a tap that arrived earlier can now be matched.
            resolve()
        } catch (e: Exception) {
            m.log("push: register: ${e.message}")
        }
    }

    /** Wipe device push state (sign-out). Best-effort delivery-off. */
    override fun signOut(client: RelayClient?, session: String) {
        // The unregister post runs in the background with a 5-second timeout; local state below is
        // wiped without waiting for it.
        if (client != null && (_relayPush.value || registered != null)) {
            scope.launch {
                try {
                    client.post("/v1/push/unregister", mapOf("session" to session),
                            timeout = 5L)
                } catch (_: Exception) {
                    // best-effort
                }
            }
        }
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Exception) {
            // best-effort
        }
        SecureStore.shared.remove("com.selbelor.LucidMeet.chat-e2ee", keyAccount)
        registered = null
        token = null
        _relayPush.value = false
        _relayVoIP.value = false
        pendingC = null
        NotifyCenter.setBadgeCount(0)
    }

    /** A notification was tapped: resolve its conversation id → lead to it after the next sync. */
    fun opened(c: String) {
        pendingC = c
        resolve()
    }

    /** A sync completed: badge + push leads. */
    fun synced() {
        resolve()
        updateBadge()
    }

    private fun resolve() {
        // Any early return keeps pendingC, so the next sync or registration retries the match.
        val c = pendingC ?: return
        val key = SecureStore.shared.data("com.selbelor.LucidMeet.chat-e2ee", keyAccount) ?: return
        val targets = NotifyChatBridge.pushConversations(model) ?: return
        val target = PushRules.match(c, key, targets) ?: return
        pendingC = null
        // Group (room) targets are not opened from a notification.
        if (target.startsWith("room:")) return
        NotifyChatBridge.openFromNotification(target)
    }

    private fun updateBadge() {
        if (_relayPush.value) {
            // Total unread from the freshly-synced store.
            NotifyChatBridge.totalUnread()?.let { NotifyCenter.setBadgeCount(it) }
        }
    }
}
