/*
 * Keeps the app's sign-in state in a StateFlow that is rebuilt from JwtStore on restore and
 * changed by sign-in, sign-out, account deletion and server rejections of the token. A sign-in
 * takes a Google id token from a CredentialSource, exchanges it through AuthApi, saves the
 * returned JWT and only then publishes SignedIn. Every failure goes through fail, which can keep a
 * still-valid session. Sign-in and account deletion share one mutex, so they never overlap.
 * Identity changes and forced session ends are reported through the two constructor callbacks.
 */
package org.cyretia.android.auth

import android.app.Activity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.AuthApi
import org.cyretia.android.net.GoogleSignInRequest

/**
 * [validateSession]: when true, a stored session is probed once per process
 * on the first [restore] that finds it valid. The probe is fire-and-forget:
 * it never blocks [observe]/[restore]; a 401 ends the session, a network
 * error keeps it and lets a later [restore] probe again.
 */
class AuthRepository(
    private val jwtStore: JwtStore,
    private val api: AuthApi,
    private val credentials: CredentialManagerAuth = CredentialManagerAuth(),
    private val nowSec: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Called whenever the signed-in identity changes. */
    private val onIdentityChanged: () -> Unit = {},
    private val onSessionEnded: () -> Unit = {},
    private val validateSession: Boolean = false,
) {
    // Starts as Anonymous; the real value appears only once restore has run.
    private val state = MutableStateFlow<AuthState>(AuthState.Anonymous)

    /** Serializes sign-in exchanges and account deletion. */
    private val exchanging = Mutex()
    // SupervisorJob keeps the scope alive if one probe coroutine fails.
    private val validationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Makes sure only one probe runs per process; a network failure in validateOnce resets it so a
    // later restore can probe again.
    private val validationStarted = AtomicBoolean(false)

    // Each new collector triggers restore before it gets values, so the flow matches the stored
    // session.
    fun observe(): Flow<AuthState> = state.onStart { restore() }

    fun current(): AuthState = state.value

    // Refreshing counts as signed in here, but email() returns an address only for SignedIn.
    fun isSignedIn(): Boolean {
        val s = state.value
        return s is AuthState.SignedIn || s is AuthState.Refreshing
    }

    fun email(): String? = (state.value as? AuthState.SignedIn)?.email

    /** True inside the re-sign window before the session expires. */
    fun expiresSoon(): Boolean {
        val s = state.value as? AuthState.SignedIn ?: return false
        // RESIGN_WINDOW_S is 86400, so a session expiring at 1,000,000 reports true from 913,600
        // onward.
        return nowSec() >= s.expiresAtEpochSec - RESIGN_WINDOW_S
    }

    suspend fun restore() {
        val auth = jwtStore.load()
        val now = nowSec()
        if (auth == null) {
            // An Error such as SESSION_ENDED is kept rather than replaced by Anonymous, so
            // observers can still see why the session ended.
            if (state.value !is AuthState.Error) {
                state.value = AuthState.Anonymous
            } // keep failure context
            return
        }
        if (!auth.isExpired(now)) {
            state.value = AuthState.SignedIn(auth.email, auth.expiresAtEpochSec)
            // compareAndSet lets only the first qualifying restore launch the probe, even when
            // several restores race.
            if (validateSession && validationStarted.compareAndSet(false, true)) {
                validationScope.launch { validateOnce(auth.token) }
            }
            return
        }
        // An expired token is removed, and the identity change is reported.
        jwtStore.clear()
        state.value = AuthState.Anonymous
        onIdentityChanged()
    }

    /** Checks the stored token once against the server; a 401 ends the session. */
    private suspend fun validateOnce(token: String) {
        val code = try {
            api.me("Bearer $token").code()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            validationStarted.set(false) // a network failure keeps the session; a later restore retries
            return
        }
        // onUnauthorized runs only when clearIf reports true for this token; other failing codes
        // leave the session untouched.
        if (code == 401 && jwtStore.clearIf(token)) {
            onUnauthorized()
        }
    }

    suspend fun signIn(activity: Activity): SignInOutcome =
        signIn(object : CredentialSource {
            override suspend fun idToken(): AuthResult = credentials.signIn(activity)
        })

    // Holding exchanging means a sign-in never interleaves with another sign-in or with
    // deleteAccount.
    internal suspend fun signIn(source: CredentialSource): SignInOutcome = exchanging.withLock {
        exchange(source)
    }

    suspend fun signOut() {
        jwtStore.clear()
        state.value = AuthState.Anonymous
        onIdentityChanged()
    }

    /**
     * Deletes the account on the server first; the local session is cleared
     * only after a 204, or when the server rejects the token with a 401.
     */
    suspend fun deleteAccount(): DeleteOutcome = exchanging.withLock {
        val token = jwtStore.load()?.token
        // With no stored token, onUnauthorized ends any in-memory session; it does nothing if the
        // state is already anonymous.
        if (token == null) {
            onUnauthorized()
            return@withLock DeleteOutcome.SessionEnded
        }
        val code = try {
            api.deleteMe("Bearer $token").code()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withLock DeleteOutcome.Failed(CredentialManagerAuth.mapFailure(e).reasonKey)
        }
        // No account email in this log line.
        AppLog.i(TAG, "delete account: $code")
        // 204 is a full sign-out and 401 ends the session. Any other code leaves the local session
        // in place.
        when (code) {
            204 -> {
                signOut()
                DeleteOutcome.Deleted
            }
            401 -> {
                if (jwtStore.clearIf(token)) {
                    onUnauthorized()
                }
                DeleteOutcome.SessionEnded
            }
            else -> DeleteOutcome.Failed(CredentialManagerAuth.SERVER_ERROR)
        }
    }

    /** Ends the session after the server rejected the token. */
    fun onUnauthorized() {
        // Returns early if the state is not SignedIn or Refreshing, so repeated 401s fire the
        // callbacks only once.
        if (!isSignedIn()) return
        AppLog.i(TAG, "session rejected by the server, back to anonymous")
        state.value = AuthState.Error(CredentialManagerAuth.SESSION_ENDED)
        onIdentityChanged()
        onSessionEnded()
    }

    /** Called with [exchanging] held. */
    private suspend fun exchange(source: CredentialSource): SignInOutcome {
        // The prior state is restored on cancellation and passed to fail, so it can be kept.
        val before = state.value
        when (val result = source.idToken()) {
            is AuthResult.Failed -> {
                if (result.reasonKey == CredentialManagerAuth.CANCELLED) {
                    state.value = before
                    return SignInOutcome.Cancelled
                }
                return fail(result, before)
            }
            is AuthResult.Success -> {
                // The id_token is sent in this request only and is never logged.
                val response = try {
                    api.googleSignIn(GoogleSignInRequest(result.idToken))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return fail(CredentialManagerAuth.mapFailure(e), before)
                }
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val code = response.code()
                    // A 401 maps to OAUTH_REJECTED. Other error codes, and a success with no body,
                    // map to SERVER_ERROR.
                    val key = if (code == 401) CredentialManagerAuth.OAUTH_REJECTED else CredentialManagerAuth.SERVER_ERROR
                    return fail(AuthResult.Failed(key, "HTTP $code"), before)
                }
                // Uses the server's email unless it is null or blank, then falls back to the
                // credential's email.
                val email = body.user.email?.takeIf { it.isNotBlank() } ?: result.email
                // State changes only after the token is saved, so the app never shows a session
                // that was not stored.
                if (!jwtStore.save(body.token, email, body.expiresIn)) {
                    return fail(AuthResult.Failed(CredentialManagerAuth.STORAGE_FAILED, "keystore"), before)
                }
                // Expiry uses the local clock: at now 1000 with expiresIn 3600, the session
                // expires at 4600.
                state.value = AuthState.SignedIn(email, nowSec() + body.expiresIn)
                onIdentityChanged()
                return SignInOutcome.SignedIn(email)
            }
        }
    }

    private fun fail(failure: AuthResult.Failed, before: AuthState): SignInOutcome {
        AppLog.i(TAG, "sign-in failed: ${failure.reasonKey} ${failure.detail.orEmpty()}")
        // A soft refresh that failed must not yank the user out of a still-valid session.
        state.value =
            if (before is AuthState.SignedIn && nowSec() < before.expiresAtEpochSec - 60) {
                before
            } else {
                AuthState.Error(failure.reasonKey, failure.detail)
            }
        return SignInOutcome.Failed(failure.reasonKey, failure.detail)
    }

    companion object {
        const val RESIGN_WINDOW_S = 24 * 60 * 60L
        private const val TAG = "OromoAuth"
    }
}
