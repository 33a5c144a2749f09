/*
 * Produces a salted SHA-256 hex key from ANDROID_ID and wraps it in a provider that rechecks
 * consent on every call.
 */
package org.cyretia.android.net

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import org.cyretia.android.onboarding.ConsentStore

/**
 * Derives an anonymous per-install device id: the hex SHA-256 of a fixed app salt followed by
 * ANDROID_ID. The id is only handed out once the user has accepted consent.
 */
object DeviceId {

    /** Fixed app salt. */
    const val SALT = "org.cyretia.android/device-id/v1:"

    /**
     * Hash an Android id to the opaque device key.
     * Returns null for a blank/absent id.
     */
    fun hash(androidId: String?, salt: String = SALT): String? {
        // Null or blank ids yield null, never a hash of the salt alone.
        if (androidId.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((salt + androidId).toByteArray(Charsets.UTF_8))
        // Two lowercase hex digits per byte turn the 32-byte digest into a 64-character key.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns a provider for the hashed device id. The hash is computed lazily once; the provider
     * yields null while consent is not accepted or when ANDROID_ID is unavailable.
     */
    fun afterConsent(context: Context): () -> String? {
        val app = context.applicationContext
        val consent = ConsentStore.of(app)
        // The lookup and hash run on the first accepted call and are then cached, including a null
        // result.
        val id by lazy { hash(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)) }
        // Revoking consent makes later calls return null again.
        return { if (consent.isAccepted()) id else null }
    }
}
