/*
 * Gives AesGcmCrypto a key that exists only while this object does, so data encrypted with a
 * generated key can't be decrypted by any later instance.
 */
package org.cyretia.android.auth

/**
 * [JwtCrypto] using AES-256-GCM with a key held in memory instead of
 * AndroidKeyStore. Without an explicit key, a fresh 256-bit AES key is generated.
 */
class InMemoryCrypto(
  private val secret: javax.crypto.SecretKey =
    javax.crypto.KeyGenerator.getInstance("AES")
      .apply { init(256) }
      .generateKey(),
) : AesGcmCrypto() {
  override fun key(): javax.crypto.SecretKey = secret
}
