/*
 * Runs Google sign-in through Credential Manager and turns every outcome into an AuthResult.
 * signIn builds the manager through provider and asks first with the one-tap option. Only if that
 * returns NO_CREDENTIAL does it retry with the Sign in with Google option, and a second
 * NO_CREDENTIAL becomes NOT_OFFERED. Each attempt goes through request, which either parses the
 * returned credential and checks its id_token nonce against the one made for this call, or maps
 * the thrown exception with mapFailure and then whenOffline. The companion holds the reason keys
 * and pure helpers that need no Credential Manager.
 */
package org.cyretia.android.auth

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cyretia.android.log.AppLog

/**
 * Signs in with Google via AndroidX Credential Manager.
 *
 * Two options are tried in order:
 *  1. [GetGoogleIdOption] — the one-tap path.
 *  2. [GetSignInWithGoogleOption] — the "Sign in with Google" flow, tried only
 *     when the first option offers no credential.
 */
class CredentialManagerAuth(
    private val serverClientId: String = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com",
    private val newNonce: () -> String = Companion::randomNonce,
    private val isOnline: (Context) -> Boolean = Companion::hasInternet,
    // Indirection so the orchestration (fallback / offline / cancel) can be
    // tested; defaults to the real Credential Manager.
    private val provider: (Context) -> CredentialManager = { CredentialManager.create(it) },
) {

    // Runs on the main dispatcher, and makes one nonce per call that both options share, so
    // whichever token comes back must carry that nonce.
    suspend fun signIn(activity: Activity): AuthResult = withContext(Dispatchers.Main) {
        val nonce = newNonce()

        // If the manager cannot be created, the exception is mapped with mapFailure but, unlike a
        // failed request, without the offline check.
        val credentialManager = try {
            provider(activity)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation reaches the caller instead of becoming a
            // Failed result.
            throw e
        } catch (t: Exception) {
            AppLog.w(TAG, "credential manager unavailable", t)
            return@withContext mapFailure(t)
        }

        // 1) One-tap.
        val first = request(credentialManager, activity, googleIdOption(nonce), nonce)
        // Success, cancellation and every other failure end here, and only NO_CREDENTIAL falls
        // through. For example, Failed(CANCELLED) is returned with no second prompt, and when
        // offline a NO_CREDENTIAL has already become NETWORK_UNREACHABLE, so no fallback is tried.
        if (first !is AuthResult.Failed || first.reasonKey != NO_CREDENTIAL) return@withContext first

        // 2) "Sign in with Google" flow.
        val second = request(credentialManager, activity, signInWithGoogleOption(nonce), nonce)
        when {
            second is AuthResult.Failed && second.reasonKey == NO_CREDENTIAL -> {
                // Neither option offered a credential.
                AppLog.w(TAG, "no credential offered: no Google account, or this build's signing SHA-1 is not registered")
                // The detail is taken from the second attempt and falls back to the first
                // attempt's detail when that is null.
                AuthResult.Failed(NOT_OFFERED, second.detail ?: first.detail)
            }
            else -> second
        }
    }

    /**
     * `setFilterByAuthorizedAccounts(false)`: offer every Google account on the
     * device, not only those that already authorized the app.
     */
    private fun googleIdOption(nonce: String) = GetGoogleIdOption.Builder()
        .setServerClientId(serverClientId)
        .setFilterByAuthorizedAccounts(false)
        .setNonce(nonce)
        .build()

    // Uses the same server client ID and nonce as the one-tap option, so the two attempts differ
    // only in the flow shown to the user.
    private fun signInWithGoogleOption(nonce: String) =
        GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()

    private suspend fun request(
        credentialManager: CredentialManager,
        activity: Activity,
        option: CredentialOption,
        nonce: String,
    ): AuthResult {
        return try {
            // Suspends until the user picks an account or dismisses the sheet, or until the
            // platform reports that it has no credential.
            val response = credentialManager.getCredential(
                context = activity,
                request = GetCredentialRequest(listOf(option)),
            )
            parse(response, nonce)
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation.
            throw e
        } catch (t: Exception) {
            AppLog.w(TAG, "sign-in failed", t)
            // Connectivity is checked only after a failure, so a successful sign-in never queries
            // network state.
            whenOffline(mapFailure(t), isOnline(activity))
        }
    }

    // parse ---------------------------------------------------------------

    private fun parse(response: GetCredentialResponse, nonce: String): AuthResult {
        // Accepts a typed GoogleIdTokenCredential, or a CustomCredential carrying one of the
        // Google token types. Any other credential returns UNKNOWN, with its type in the detail.
        val google = when (val credential = response.credential) {
            is GoogleIdTokenCredential -> credential
            is CustomCredential -> {
                if (credential.type !in GOOGLE_ID_TOKEN_TYPES) {
                    return AuthResult.Failed(UNKNOWN, "unexpected credential ${credential.type}")
                }
                try {
                    // Rebuilds the typed credential from the custom credential's data bundle, and
                    // a parse error becomes UNKNOWN.
                    GoogleIdTokenCredential.createFrom(credential.data)
                } catch (e: Exception) {
                    AppLog.w(TAG, "unparseable google credential", e)
                    return AuthResult.Failed(UNKNOWN, "unparseable Google credential")
                }
            }
            else -> return AuthResult.Failed(UNKNOWN, "unexpected credential ${credential.type}")
        }

        // A token is accepted only when its nonce claim is readable and equals the one sent.
        if (!nonceMatches(google.idToken, nonce)) {
            AppLog.w(TAG, "id_token nonce mismatch; refused")
            return AuthResult.Failed(UNKNOWN, "id_token nonce mismatch")
        }
        // A blank id is reported as null, so callers need only a null check.
        return AuthResult.Success(google.idToken, google.id.takeIf { it.isNotBlank() })
    }

    companion object {
        private const val TAG = "OromoAuth"

        /** Map a Credential Manager failure to a [AuthResult.Failed.reasonKey]. */
        fun mapFailure(t: Throwable): AuthResult.Failed = when (t) {
            is GetCredentialCancellationException -> AuthResult.Failed(CANCELLED)
            is NoCredentialException -> AuthResult.Failed(NO_CREDENTIAL, t.message)
            is UnknownHostException, is SocketTimeoutException, is ConnectException ->
                AuthResult.Failed(NETWORK_UNREACHABLE, describe(t))
            else -> AuthResult.Failed(UNKNOWN, describe(t))
        }

        /**
         * When the device is offline, any failure other than a cancellation is
         * reported as [NETWORK_UNREACHABLE], keeping its detail.
         */
        fun whenOffline(result: AuthResult, online: Boolean): AuthResult =
            if (!online && result is AuthResult.Failed && result.reasonKey != CANCELLED) {
                AppLog.w(TAG, "sign-in failed while offline: ${result.reasonKey}")
                AuthResult.Failed(NETWORK_UNREACHABLE, result.detail)
            } else {
                result
            }

        /** Whether the device currently has a usable internet-capable network. */
        fun hasInternet(context: Context): Boolean {
            // A missing service or unreadable capabilities count as online, so whenOffline leaves
            // the failure unchanged. Only having no active network, or one without the internet
            // capability, counts as offline.
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return true
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        /**
         * The credential types accepted from a CustomCredential in parse.
         */
        val GOOGLE_ID_TOKEN_TYPES = setOf(
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL",
        )

        // Failure reason keys.
        const val CANCELLED = "CANCELLED"
        /**
         * This key triggers the fallback in signIn, and after the second attempt it is reported as
         * NOT_OFFERED.
         */
        const val NO_CREDENTIAL = "NO_CREDENTIAL"
        const val NETWORK_UNREACHABLE = "NETWORK_UNREACHABLE"
        // Neither sign-in option produced a credential.
        const val NOT_OFFERED = "NOT_OFFERED"
        const val OAUTH_REJECTED = "OAUTH_REJECTED"
        const val SERVER_ERROR = "SERVER_ERROR"
        const val SESSION_ENDED = "SESSION_ENDED"
        const val STORAGE_FAILED = "STORAGE_FAILED"
        const val UNKNOWN = "UNKNOWN"

        /** Fresh per attempt: 32 random bytes, URL-safe Base64 without padding. */
        fun randomNonce(): String =
            ByteArray(32).also { SecureRandom().nextBytes(it) }
                .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        /**
         * Compares the id_token's `nonce` claim with [nonce]. Returns `false` when the
         * token or its payload cannot be read, or when the claim is missing.
         */
        fun nonceMatches(idToken: String, nonce: String): Boolean {
            // A JWT has three dot-separated parts, and the claims are the Base64url-encoded JSON
            // in the middle part. Any other part count is refused.
            val parts = idToken.split('.')
            if (parts.size != 3) return false
            val claims = try {
                val json = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
                // A payload that parses as JSON but not as an object gives null, and so false.
                Json.parseToJsonElement(json) as? JsonObject
            } catch (e: Exception) {
                return false
            } ?: return false
            // A missing or non-primitive nonce claim gives null, which never equals the nonce.
            val claim = (claims["nonce"] as? JsonPrimitive)?.content
            return claim == nonce
        }

        /**
         * Example: an UnknownHostException with a blank message is described as
         * "UnknownHostException: unknown".
         */
        private fun describe(t: Throwable): String =
            "${t.javaClass.simpleName}: ${t.message?.takeIf { it.isNotBlank() } ?: "unknown"}"
    }
}
