// Stand-in for the platform's AndroidKeyStore security provider, which Robolectric lacks: keys the
// app's encrypted preferences need are generated and kept in memory, inside the provider instance.
package com.welvolia.malo.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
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

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /**
     * Replaces any provider of that name by a fresh one with no keys. Call it before each test's
     * application is created: every Robolectric sandbox has its own class loader.
     */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

private class StoredKey(val key: SecretKey, val created: Date = Date())

private class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.NAME, 1.0, "In-memory key store") {
    private val storedKeys: MutableMap<String, StoredKey> = Collections.synchronizedMap(mutableMapOf())

    init {
        putService(StandInService("KeyStore", AndroidKeyStoreStandIn.NAME) { KeyStoreStandIn(storedKeys) })
        putService(StandInService("KeyGenerator", "AES") { AesKeyGenerator(storedKeys) })
    }

    private inner class StandInService(type: String, algorithm: String, private val create: () -> Any) :
        Service(this@AndroidKeyStoreProvider, type, algorithm, "", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }
}

private class KeyStoreStandIn(private val storedKeys: MutableMap<String, StoredKey>) : KeyStoreSpi() {
    /**
     * The stream and password are ignored here, whereas the platform's AndroidKeyStore throws
     * IllegalArgumentException when either is non-null.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("Keys never leave the key store")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]?.key
    override fun engineGetCreationDate(alias: String): Date? = storedKeys[alias]?.created
    override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = storedKeys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        storedKeys.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(storedKeys.keys.toList())
    override fun engineSize() = storedKeys.size

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        storedKeys[alias] = StoredKey(key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys"))
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException("Only secret keys")
    }

    // No certificates: only secret keys are kept.
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException("Only secret keys")
    }
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

/** Makes a random AES key of the spec's size and keeps it under the spec's alias. */
private class AesKeyGenerator(private val storedKeys: MutableMap<String, StoredKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec")
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("Not initialised")
        // Any positive size is accepted, whereas the platform's generator rejects AES sizes other
        // than 128, 192 and 256; an unset size gives 128, as on the platform.
        val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8).also(random::nextBytes)
        // The key is a plain SecretKeySpec whose bytes getEncoded returns, and the spec's
        // purposes, block modes and paddings are not enforced; platform key store keys return null
        // from getEncoded and allow only their declared uses.
        return SecretKeySpec(bytes, "AES").also { storedKeys[spec.keystoreAlias] = StoredKey(it) }
    }
}
