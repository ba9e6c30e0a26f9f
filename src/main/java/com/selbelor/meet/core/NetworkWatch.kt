package com.selbelor.meet.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Network-change watcher: publishes reachability and a route signature of the default network, and fans
 * changes out to the registered hooks. Started once; later starts are no-ops.
 */
object NetworkWatch {
    /** Whether the default network currently has internet. */
    @Volatile var reachable: Boolean = true
        private set

    /** Route signature of the last connectivity update; null until the first one. */
    private var route: String? = null

    /** A change in the network. */
    enum class Change(val rawValue: String) {
        lost("lost"),
        restored("restored"),

        /** The route changed while the network stayed reachable. */
        changed("changed"),
    }

    /** Everyone who wants to hear about network changes, by key. */
    val hooks: MutableMap<String, (Change) -> Unit> =
        ConcurrentHashMap<String, (Change) -> Unit>()

    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** The latest connectivity snapshot. */
    private var capabilities: NetworkCapabilities? = null
    private var links: LinkProperties? = null

    /** Recompose the signals and fan out. */
    private fun publish() {
        // Nothing is published until capabilities are known. Link properties alone are not enough.
        val caps = capabilities ?: return
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Offline publishes an empty route, so the next reachable route is reported as restored,
        // not changed.
        update(ok = internet, route = if (internet) route(caps, links) else "")
    }

    /** What the route is, and where it goes: interface class, adapter, and route gateways. */
    fun route(caps: NetworkCapabilities, lp: LinkProperties?): String {
        val class_ = when {
            // VPN wins over any other transport the same network also reports.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"

            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wiredEthernet"
            else -> "other"
        }
        // The distinct, sorted gateways of every route that has one.
        val gateways = lp?.routes
            ?.mapNotNull { it.gateway?.takeIf { _ -> it.hasGateway() }?.hostAddress }
            ?.distinct()?.sorted()?.joinToString(",") ?: ""
        val adapter = lp?.interfaceName ?: ""
        return "$class_ $adapter via $gateways"
    }

    private fun update(ok: Boolean, route: String) {
        val previous = this.route
        this.route = route
        reachable = ok
        // The first update only seeds the route and never notifies. An unchanged route notifies
        // nobody, though reachable is still refreshed.
        if (previous == null || previous == route) return
        // An empty route marks offline, and a reachable route is never empty. So leaving an empty
        // route means restored, and any other move while reachable means changed.
        val change = if (!ok) NetworkWatch.Change.lost
        else if (previous.isEmpty()) NetworkWatch.Change.restored else NetworkWatch.Change.changed
        // Snapshot the values so concurrent register/unregister can't break the fan-out.
        for (hook in hooks.values.toList()) hook(change)
    }

    /** Start observing once; later calls no-op. */
    fun start(context: Context) {
        if (started) return
        started = true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // State is written only inside posts to the main looper, so the fields are read
                // and written on one thread.
                main.post {
                    this@NetworkWatch.capabilities = caps
                    // The missing half is fetched once, so the first publish can build a full
                    // route.
                    if (this@NetworkWatch.links == null) this@NetworkWatch.links = cm.getLinkProperties(network)
                    publish()
                }
            }

            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                main.post {
                    this@NetworkWatch.links = lp
                    // The missing half is fetched here too, so the first publish has a transport
                    // class.
                    if (this@NetworkWatch.capabilities == null) this@NetworkWatch.capabilities = cm.getNetworkCapabilities(network)
                    publish()
                }
            }

            override fun onLost(network: Network) {
                main.post {
                    // Both halves are cleared so the next network fetches fresh ones, not stale
                    // ones from this one.
                    capabilities = null; links = null
                    update(false, "")
                }
            }

            override fun onUnavailable() {
                main.post { update(false, "") }
            }
        }, main)
        // The callback's first deliveries are async; with no active network and no route seen yet, seed offline.
        main.post { if (route == null && cm.activeNetwork == null) update(false, "") }
    }

    private var started = false
}
