/*
 * The AES-GCM transform shared by KeystoreCrypto and InMemoryCrypto; subclasses only supply the
 * key. encrypt lets the cipher choose a fresh IV (AndroidKeyStore refuses one from the caller) and
 * returns it in front of the ciphertext, which decrypt splits off again.
 */
package org.cyretia.android.auth

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [JwtCrypto] using AES/GCM/NoPadding under [key]. A blob is the 12-byte IV followed by the
 * ciphertext with its 128-bit tag; a wrong key or a changed byte fails decryption.
 */
abstract class AesGcmCrypto : JwtCrypto {
  /** The AES key to encrypt and decrypt under. */
  abstract fun key(): SecretKey

  override fun encrypt(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val iv = cipher.iv
    check(iv.size == IV_BYTES) { "unexpected IV length ${iv.size}" }
    return iv + cipher.doFinal(plain)
  }

  override fun decrypt(blob: ByteArray): ByteArray {
    require(blob.size > IV_BYTES) { "blob too short" }
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
    return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
  }

  companion object {
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val IV_BYTES = 12
    const val TAG_BITS = 128
  }
}
