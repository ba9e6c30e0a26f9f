/*
 * Stand-in for the public web's trust, used with stubs/relay: one certificate authority per
 * JVM that the JVM trusts as if it were a public one. The organization's sign-in and SSO pages,
 * which the app reaches through the system trust store, are served with certificates from it.
 * Touching this object points the JVM's default trust store (javax.net.ssl.trustStore) at a
 * file holding only this authority. Not part of the app.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.GeneralName

object PublicTrust {
    val key: KeyPair = Pki.ecKeyPair()
    val root: X509Certificate = Pki.authority("CN=Stand-in Public Root", key)

    init {
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("stand-in-public-root", root) }
        val file = File.createTempFile("stand-in-public-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    /** An HTTPS server for [server] on [address] (a free port), certified by this authority, handing each request to
     *  [handle] on [executor]: the web services that stand in for public ones (stubs/giphy, stubs/elevenlabs). */
    fun serve(server: String, address: String, executor: Executor, handle: (HttpExchange) -> Unit): HttpsServer {
        val key = Pki.ecKeyPair()
        val cert = Pki.issue(X500Name("CN=$server"), key.public, X500Name(root.subjectX500Principal.name),
            this.key.private, Pki.leaf(listOf(GeneralName(GeneralName.dNSName, server),
                GeneralName(GeneralName.iPAddress, address)), server = true))
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null); setKeyEntry("server", key.private, password, arrayOf(cert, root))
        }
        // The JVM's first TLS provider (Robolectric puts Conscrypt first, as on a phone), as StandInRelay takes it.
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName(address), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            this.executor = executor
            createContext("/") { handle(it) }
            start()
        }
    }

    /** A stand-in for a public web service, on loopback under its [name]'s threads, served by [serve]; a subclass
     *  answers each request in [handle]. */
    abstract class Site(name: String) : Closeable {
        val server = "localhost"
        val address = "127.0.0.1"

        private val threads = Executors.newCachedThreadPool { Thread(it, name).apply { isDaemon = true } }
        private val https = serve(server, address, threads, ::handle)
        val port: Int get() = https.address.port
        /** The origin to set as the app's stand-in for the service. */
        val url: String get() = "https://$server:$port"

        protected abstract fun handle(ex: HttpExchange)

        override fun close() {
            https.stop(0)
            threads.shutdownNow()
        }
    }
}
