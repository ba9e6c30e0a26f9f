/*
 * Stand-in for the public web's trust, used with stubs/relay: one certificate authority per
 * JVM that the JVM trusts as if it were a public one. The organization's sign-in and SSO pages,
 * which the app reaches through the system trust store, are served with certificates from it.
 * Touching this object points the JVM's default trust store (javax.net.ssl.trustStore) at a
 * file holding only this authority. Not part of the app.
 */
package stubs

import java.io.File
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate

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
}
