/*
 * Gives AesGcmCrypto a key kept in AndroidKeyStore, so it survives process restarts. key() tries
 * the cache, then the stored entry, and generates a key only when neither exists. After reset(),
 * the next key() call creates a new key, so data encrypted earlier no longer decrypts.
 */
package org.cyretia.android.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.cyretia.android.log.AppLog

/**
 * [JwtCrypto] using AES-256-GCM with a key generated and kept in AndroidKeyStore
 * under [alias]. The key is cached after first use; [reset] deletes the alias.
 */
public class KeystoreCrypto(
  private val alias: String = "spell_jwt_v1",
) : AesGcmCrypto() {

  private var memo: javax.crypto.SecretKey? = null

  /**
   * Shares a lock with reset, so concurrent first calls on one instance don't each generate a key
   * under the alias.
   */
  @Synchronized
  override fun key(): javax.crypto.SecretKey {
    memo?.let { return it }
    val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let {
      memo = it.secretKey
      return it.secretKey
    }
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    gen.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return gen.generateKey().also { memo = it }
  }

  @Synchronized
  override fun reset() {
    memo = null
    try {
      KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.deleteEntry(alias)
    } catch (e: Exception) {
      // The failure is only logged; memo is already cleared, so key() will reload or regenerate.
      AppLog.w("OromoAuth", "could not delete keystore alias", e)
    }
  }

  companion object {
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
  }
}
