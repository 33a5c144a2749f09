/*
 * Stand-in for the device's AndroidKeyStore (Robolectric has none): a JCA provider named
 * "AndroidKeyStore" whose AES keys live in this process's memory under their alias. Its
 * KeyGenerator takes only a KeyGenParameterSpec and keeps the alias, size, purposes, block modes,
 * paddings and the randomized-encryption rule; its KeyStore finds, lists and deletes those keys.
 * As on a device the key material cannot be read out (no encoding), so only this provider's
 * Cipher ("AES/GCM/NoPadding") takes the keys, and it refuses what the key's spec does not allow:
 * another purpose, block mode or padding, and an IV from the caller when encrypting. The host
 * (tests, start command) installs it with Security.addProvider(AndroidKeyStoreProvider()).
 */
package org.cyretia.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore") {

    init {
        // Only an AES KeyGenerator and an AES/GCM/NoPadding Cipher are registered beside the
        // store. The device's provider also offers other AES modes, HMAC key generators, and RSA
        // and EC key pair generators.
        service("KeyStore", NAME) { Store() }
        service("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { AesGenerator() }
        service("Cipher", TRANSFORMATION, mapOf("SupportedKeyClasses" to StoredKey::class.java.name)) { GcmCipher() }
    }

    private fun service(type: String, algorithm: String, attrs: Map<String, String> = emptyMap(), make: () -> Any) =
        putService(object : Service(this, type, algorithm, make().javaClass.name, null, attrs) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })

    /** A key held in the store: its material stays here, with what its spec allows. */
    class StoredKey internal constructor(
        internal val material: ByteArray,
        internal val purposes: Int,
        internal val blockModes: Set<String>,
        internal val paddings: Set<String>,
        internal val randomizedEncryption: Boolean,
        internal val created: Date = Date(),
    ) : SecretKey {
        override fun getAlgorithm() = KeyProperties.KEY_ALGORITHM_AES
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads with load(null)" }
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys cannot be put in from outside here, whether by setKeyEntry or by setEntry. The
         * device's store imports a secret key that is given to setEntry with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by this store's KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by this store's KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates in this stand-in")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore is not written to a stream")
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            val size = if (s.keySize == -1) 128 else s.keySize
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $size")
            spec = s
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val material = ByteArray((if (s.keySize == -1) 128 else s.keySize) / 8).also { random.nextBytes(it) }
            // Only these settings are kept from the spec. User authentication, validity dates and
            // the spec's other rules are therefore not enforced here, while the device's keystore
            // enforces them when the key is used.
            return StoredKey(
                material, s.purposes, s.blockModes.toSet(), s.encryptionPaddings.toSet(),
                s.isRandomizedEncryptionRequired,
            ).also { keys[s.keystoreAlias] = it }
        }
    }

    /** AES/GCM/NoPadding over a stored key, done by the platform's own AES-GCM once the spec allows it. */
    private class GcmCipher : CipherSpi() {
        private lateinit var inner: Cipher

        override fun engineSetMode(mode: String) {
            if (!mode.equals(KeyProperties.BLOCK_MODE_GCM, true)) throw NoSuchAlgorithmException(mode)
        }
        override fun engineSetPadding(padding: String) {
            if (!padding.equals("NoPadding", true)) throw NoSuchPaddingException(padding)
        }

        private fun open(opmode: Int, key: Key?, spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            val k = key as? StoredKey ?: throw InvalidKeyException("not an AndroidKeyStore key")
            // Wrap and unwrap modes are refused here, while the device's cipher accepts them as
            // encrypt and decrypt.
            val purpose = when (opmode) {
                Cipher.ENCRYPT_MODE -> KeyProperties.PURPOSE_ENCRYPT
                Cipher.DECRYPT_MODE -> KeyProperties.PURPOSE_DECRYPT
                else -> throw InvalidKeyException("mode $opmode not supported")
            }
            if (k.purposes and purpose == 0) throw InvalidKeyException("key not authorised for this purpose")
            if (KeyProperties.BLOCK_MODE_GCM !in k.blockModes) throw InvalidKeyException("key not authorised for GCM")
            if (KeyProperties.ENCRYPTION_PADDING_NONE !in k.paddings) throw InvalidKeyException("key not authorised for NoPadding")
            if (opmode == Cipher.ENCRYPT_MODE && spec != null && k.randomizedEncryption) {
                throw InvalidAlgorithmParameterException("Caller-provided IV not permitted")
            }
            if (opmode == Cipher.DECRYPT_MODE && spec == null) throw InvalidAlgorithmParameterException("IV required")
            inner = Cipher.getInstance(TRANSFORMATION, "SunJCE")
            val raw = SecretKeySpec(k.material, KeyProperties.KEY_ALGORITHM_AES)
            if (spec == null) inner.init(opmode, raw, random ?: SecureRandom()) else inner.init(opmode, raw, spec, random ?: SecureRandom())
        }

        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = open(opmode, key, null, random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            open(opmode, key, params, random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            open(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = inner.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = inner.iv
        override fun engineGetParameters(): AlgorithmParameters? = inner.parameters
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = inner.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray? =
            inner.update(input, inputOffset, inputLen)
        override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
            inner.update(input, inputOffset, inputLen, output, outputOffset)
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray =
            inner.doFinal(input, inputOffset, inputLen)
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int) =
            inner.doFinal(input, inputOffset, inputLen, output, outputOffset)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        /** The keys of this process, by alias. */
        private val keys: MutableMap<String, StoredKey> = ConcurrentHashMap()
    }
}
