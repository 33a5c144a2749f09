/*
 * Stand-in for the device's Google account sign-in (Google Play services; not rebuilt here), the
 * one provider CredentialManager asks. Its settings are system properties, also settable here:
 * cyretia.signin.account names the Google account (an email) on the device, none when unset;
 * cyretia.signin.cancel=true makes the user dismiss the sheet; cyretia.signin.nonce, when set, is
 * put in the ID token instead of the request's nonce (a token minted for another sign-in, which
 * the app must refuse); cyretia.signin.key is the key the
 * ID tokens are signed with (HMAC-SHA256), so a server stand-in can verify them.
 * With an account, an option is answered with a JWT-shaped ID token for it carrying iss, aud (the
 * option's server client id), sub, email, the option's nonce, iat and exp (one hour on).
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.Credential
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object GoogleAccountProvider {
    const val PROPERTY_ACCOUNT = "cyretia.signin.account"
    const val PROPERTY_CANCEL = "cyretia.signin.cancel"
    const val PROPERTY_KEY = "cyretia.signin.key"
    const val PROPERTY_NONCE = "cyretia.signin.nonce"
    private const val DEFAULT_KEY = "local-signing-key"

    internal const val KEY_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.SERVER_CLIENT_ID"
    internal const val KEY_NONCE = "com.google.android.libraries.identity.googleid.NONCE"
    internal const val KEY_FILTER_AUTHORIZED = "com.google.android.libraries.identity.googleid.FILTER_AUTHORIZED"

    internal val TYPES = setOf(
        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL,
    )

    /** The Google account on the device, or null for none. */
    var account: String?
        get() = System.getProperty(PROPERTY_ACCOUNT)?.takeIf { it.isNotBlank() }
        set(value) = store(PROPERTY_ACCOUNT, value)

    /** Whether the user dismisses the account sheet. */
    var cancel: Boolean
        get() = System.getProperty(PROPERTY_CANCEL).toBoolean()
        set(value) = store(PROPERTY_CANCEL, value.toString())

    /** A nonce put in the ID tokens instead of the request's, or null to carry the request's. */
    var nonce: String?
        get() = System.getProperty(PROPERTY_NONCE)
        set(value) = store(PROPERTY_NONCE, value)

    /** The HMAC-SHA256 key of the ID tokens. */
    var signingKey: String
        get() = System.getProperty(PROPERTY_KEY) ?: DEFAULT_KEY
        set(value) = store(PROPERTY_KEY, value)

    /** Accounts that signed in before, for options that offer only those. */
    private val authorized = mutableSetOf<String>()

    private fun store(property: String, value: String?) {
        if (value == null) System.clearProperty(property) else System.setProperty(property, value)
    }

    internal fun answer(option: CredentialOption): Credential {
        if (cancel) throw GetCredentialCancellationException("The user dismissed the account sheet")
        val email = account ?: throw NoCredentialException("No Google account on this device")
        val data: Bundle = option.requestData
        if (data.getBoolean(KEY_FILTER_AUTHORIZED) && email !in authorized) {
            throw NoCredentialException("No authorized Google account")
        }
        val audience = data.getString(KEY_SERVER_CLIENT_ID).orEmpty()
        val token = idToken(email, audience, nonce ?: data.getString(KEY_NONCE), System.currentTimeMillis() / 1000)
        authorized += email
        return CustomCredential(option.type, GoogleIdTokenCredential.dataOf(email, token))
    }

    private fun idToken(email: String, audience: String, nonce: String?, nowS: Long): String {
        val header = buildJsonObject {
            put("alg", "HS256")
            put("typ", "JWT")
        }
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", audience)
            put("sub", subjectOf(email))
            put("email", email)
            if (nonce != null) put("nonce", nonce)
            put("iat", nowS)
            put("exp", nowS + 3600)
        }
        val signingInput = part(header) + "." + part(claims)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signingKey.toByteArray(), "HmacSHA256"))
        return signingInput + "." + base64Url(mac.doFinal(signingInput.toByteArray()))
    }

    /** A stable 21-digit account id for [email]. */
    private fun subjectOf(email: String): String =
        BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray()))
            .toString().take(21)

    private fun part(json: JsonObject): String = base64Url(json.toString().toByteArray())

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
