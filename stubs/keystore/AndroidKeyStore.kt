/*
 * Stand-in for the Android Keystore, the phone's key store, which Robolectric does not have:
 * a JCA provider named "AndroidKeyStore" with the services core/AndroidSecureStore uses
 * (KeyStore, KeyPairGenerator "EC", KeyGenerator "AES"), holding software keys in memory.
 * As on a phone, a generated key is stored under the alias its KeyGenParameterSpec names and
 * comes with a self-signed certificate carrying its public key. Installed by
 * [AndroidKeyStorePlugin] before each test's Application is created, so every test starts
 * with an empty key store, like a new phone. Not part of the app.
 */
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x500.X500Name
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import stubs.Pki

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", PairGenerator::class.java.name)
        put("KeyGenerator.AES", SecretGenerator::class.java.name)
    }

    companion object {
        /** alias -> entry, for the whole (simulated) phone. */
        val entries: MutableMap<String, KeyStore.Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** A new, empty key store. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
            Security.addProvider(AndroidKeyStoreProvider())
        }

        /** What a KeyGenParameterSpec says, read by name so the spec's class loader does not matter. */
        internal fun spec(params: AlgorithmParameterSpec?, getter: String): Any? = try {
            params!!.javaClass.getMethod(getter).invoke(params)
        } catch (e: Exception) {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.PrivateKeyEntry -> e.privateKey
            is KeyStore.SecretKeyEntry -> e.secretKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyStore.PrivateKeyEntry(key, chain) else KeyStore.SecretKeyEntry(key as SecretKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Wrapped keys are not held here")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates alone are not held here")
        /** Takes KeyProtection as the phone does (the default implementation only knows passwords). */
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            entries[alias] = entry
        }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(synchronized(entries) { entries.keys.toList() })
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = synchronized(entries) {
            entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class PairGenerator : KeyPairGeneratorSpi() {
        private var params: AlgorithmParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec(params, "getKeystoreAlias"); this.params = params
        }
        override fun generateKeyPair(): KeyPair {
            val alias = spec(params, "getKeystoreAlias") as String
            val pair = Pki.ecKeyPair(spec(params, "getAlgorithmParameterSpec") as AlgorithmParameterSpec)
            val name = X500Name("CN=fake")
            val cert = Pki.issue(name, pair.public, name, pair.private, Pki.leaf(emptyList()))
            entries[alias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(cert))
            return pair
        }
    }

    class SecretGenerator : KeyGeneratorSpi() {
        private var params: AlgorithmParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec(params, "getKeystoreAlias"); this.params = params
        }
        override fun engineGenerateKey(): SecretKey {
            val bits = (spec(params, "getKeySize") as Int).takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[spec(params, "getKeystoreAlias") as String] = KeyStore.SecretKeyEntry(key)
            return key
        }
    }
}

/** Installs a new [AndroidKeyStoreProvider] before each test's Application is created
 *  (registered in src/test/resources/META-INF/services). */
class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreProvider.install()
}
