/*
 * Defines the byte transform that auth storage relies on; decrypt is meant to reverse encrypt
 * under the same key.
 */
package org.cyretia.android.auth

/**
 * Encrypts and decrypts the stored auth data. [KeystoreCrypto] keeps its key in
 * AndroidKeyStore; [InMemoryCrypto] keeps it in memory.
 */
interface JwtCrypto {
  fun encrypt(plain: ByteArray): ByteArray
  fun decrypt(blob: ByteArray): ByteArray
  /** Best-effort removal of the underlying key. Default no-op. */
  fun reset() {}
}
