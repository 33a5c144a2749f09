/*
 * Drives sign-in, session end and consent end to end under Robolectric against the shared
 * in-process Host.server, whose settings each test changes to produce a missing account, a cancel,
 * a foreign nonce, an outage, a rotated key or a short session. device() resets those settings and
 * the fake GoogleAccountProvider, so each test starts from a working sign-in whatever ran before.
 * Tests combine three probes: signIn starts sign-in from a bare activity, check sends a word and
 * leaves the caller identity in server.callers, and stored reads the persisted session. Assertions
 * then compare the repository state, the stored token and what the server last saw.
 */
package org.cyretia.android.auth

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.google.android.libraries.identity.googleid.GoogleAccountProvider
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.cyretia.android.Host
import org.cyretia.android.R
import org.cyretia.android.app
import org.cyretia.android.health.RemoteControl
import org.cyretia.android.net.DeviceId
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.notice
import org.cyretia.android.onDevice
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.policy.ConsentGuard
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.android.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountTest {
    /**
     * One server serves every test in the process, so settings changed by one test stay set until
     * device() resets them.
     */
    private val server = Host.server
    /**
     * A getter, so each use reads the repository of the application Robolectric created for the
     * current test.
     */
    private val auth get() = app.authRepository
    private val email = "caalaa@example.org"

    @Before
    fun device() {
        // Lets the session-ended and consent notices be posted so notice() can find them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Online: Robolectric's default network lacks the internet capability the app looks for.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setNetworkCapabilities(
            net.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        // The default case is a successful sign-in: an account is offered, nothing cancels, and no
        // foreign nonce is injected into the id token.
        GoogleAccountProvider.account = email
        GoogleAccountProvider.cancel = false
        GoogleAccountProvider.nonce = null
        // The server verifies tokens with the key the fake provider signs with; setting any other
        // key, as the session tests do with "rotated", makes it refuse the token.
        server.settings.signingKey = GoogleAccountProvider.signingKey
        // The expiry test lowers this to 30 seconds, and the client then sends its next check
        // without the token and drops the session on restore.
        server.settings.sessionSeconds = 3600
        // When true the server answers HTTP 503, which sign-in reports as SERVER_ERROR with the
        // message "HTTP 503".
        server.settings.unavailable = false
    }

    private fun signIn(): SignInOutcome {
        // The activity is only built, not started, because sign-in just needs an Activity to run
        // against.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        return onDevice { auth.signIn(activity) }
    }

    /**
     * The last test passes new words so each check reaches the server instead of being answered
     * from the word cache.
     */
    private fun check(word: String = "akkam") = runBlocking { app.checkRepository.check(listOf(word)) { null } }

    /**
     * Null means no session is stored, which every test expects after a session ends or a sign-in
     * fails.
     */
    private fun stored() = runBlocking { app.jwtStore.load() }

    @Test
    fun signInKeepsTheSessionEncryptedAndChecksCarryIt() {
        assertEquals(SignInOutcome.SignedIn(email), signIn())
        assertEquals(email, (auth.current() as AuthState.SignedIn).email)
        val token = stored()!!.token
        // The raw token must not appear in the DataStore file, and the key alias below shows an
        // Android Keystore key exists to encrypt it.
        assertFalse(token in File(app.filesDir, "datastore/oromo_auth.preferences_pb").readText())
        assertTrue(KeyStore.getInstance(KeystoreCrypto.ANDROID_KEYSTORE).apply { load(null) }.containsAlias(JwtStore.KEY_ALIAS))
        check()
        // The check must carry exactly "Bearer " plus the stored token as its caller identity.
        assertEquals("Bearer $token", server.callers.last())
    }

    @Test
    fun signInFailsWithoutAccountOnCancelOnAForeignNonceAndOnAServerError() {
        // Each setting is put back before the next is changed, so every sign-in fails for exactly
        // one reason; the last one also leaves the failure as AuthState.Error and stores nothing.
        GoogleAccountProvider.account = null
        assertEquals(CredentialManagerAuth.NOT_OFFERED, (signIn() as SignInOutcome.Failed).reasonKey)
        GoogleAccountProvider.account = email
        GoogleAccountProvider.cancel = true
        assertEquals(SignInOutcome.Cancelled, signIn())
        GoogleAccountProvider.cancel = false
        GoogleAccountProvider.nonce = "minted-for-another-sign-in"
        assertEquals(SignInOutcome.Failed(CredentialManagerAuth.UNKNOWN, "id_token nonce mismatch"), signIn())
        GoogleAccountProvider.nonce = null
        server.settings.unavailable = true
        assertEquals(SignInOutcome.Failed(CredentialManagerAuth.SERVER_ERROR, "HTTP 503"), signIn())
        assertEquals(AuthState.Error(CredentialManagerAuth.SERVER_ERROR, "HTTP 503"), auth.current())
        assertNull(stored())
    }

    @Test
    fun aTokenTheServerRefusesEndsTheSessionAtACheckAndAtTheRestoreProbe() {
        signIn()
        // With a different key the server refuses the token on the next check, which ends the
        // session, clears storage and posts the session-ended notice.
        server.settings.signingKey = "rotated"
        check()
        assertEquals(AuthState.Error(CredentialManagerAuth.SESSION_ENDED), auth.current())
        assertNull(stored())
        assertEquals(
            app.getString(R.string.signin_session_ended),
            notice(SessionEndedNotifier.NOTIFICATION_ID)!!.extras.getString("android.text"),
        )
        check()
        // After the session ends the following check goes without a Bearer token.
        assertFalse(server.callers.last().startsWith("Bearer"))

        server.settings.signingKey = GoogleAccountProvider.signingKey
        signIn()
        server.settings.signingKey = "rotated"
        runBlocking { auth.restore() }
        // restore returns before the refusal is handled, so until polls for the Error state.
        until { auth.current() is AuthState.Error }
        assertNull(stored())
    }

    @Test
    fun signOutExpiryAndDeletionEndTheSessionButAFailedDeleteKeepsIt() {
        signIn()
        runBlocking { auth.signOut() }
        assertEquals(AuthState.Anonymous, auth.current())
        assertNull(stored())

        // A 30-second session is already over by the next check, which goes without the token, and
        // restore then falls back to Anonymous.
        server.settings.sessionSeconds = 30
        signIn()
        check()
        assertFalse(server.callers.last().startsWith("Bearer"))
        runBlocking { auth.restore() }
        assertEquals(AuthState.Anonymous, auth.current())
        assertNull(stored())

        server.settings.sessionSeconds = 3600
        signIn()
        server.settings.unavailable = true
        // A failed deletion reports SERVER_ERROR but leaves the session in place; only the Deleted
        // outcome clears state and storage.
        assertEquals(DeleteOutcome.Failed(CredentialManagerAuth.SERVER_ERROR), runBlocking { auth.deleteAccount() })
        assertTrue(auth.isSignedIn())
        server.settings.unavailable = false
        assertEquals(DeleteOutcome.Deleted, runBlocking { auth.deleteAccount() })
        assertEquals(AuthState.Anonymous, auth.current())
        assertNull(stored())
    }

    @Test
    fun withoutCurrentConsentNoDeviceIdNoConfigNoPingAndAnOutdatedOneIsNoticed() {
        // A fixed ANDROID_ID lets the caller identity be compared with DeviceId.hash of the same
        // value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7a11d0c0ffee01")
        val consent = ConsentStore.of(app)
        // Pings are counted from here because the shared server keeps those sent by earlier tests.
        val pings = server.pings.size
        check()
        runBlocking { RemoteControl.daily(app) }
        // Without consent the check goes as "anonymous", no config fetch day is recorded and no
        // ping is sent.
        assertEquals("anonymous", server.callers.last())
        assertFalse(app.settingsPrefs().contains(RemoteConfig.FETCHED_DAY_KEY))
        assertEquals(pings, server.pings.size)
        assertFalse(ConsentGuard(consent).isAllowed())
        assertFalse(ConsentNotice.postIfOutdated(app))

        consent.accept()
        check("nagaa")
        runBlocking { RemoteControl.daily(app) }
        // After consent the caller becomes the hashed device id, config is fetched and exactly one
        // ping goes out.
        assertEquals(DeviceId.hash("5e7a11d0c0ffee01"), server.callers.last())
        assertTrue(app.settingsPrefs().contains(RemoteConfig.FETCHED_DAY_KEY))
        assertEquals(pings + 1, server.pings.size)

        // Records an acceptance of consent version 4 in the app's own preferences; the app's store
        // treats it as outdated, so the notice is posted with one review action and checks go
        // anonymous again.
        ConsentStore(app.getSharedPreferences(ConsentStore.PREFS_NAME, 0), currentVersion = 4).accept()
        assertTrue(ConsentNotice.postIfOutdated(app))
        val posted = notice(ConsentNotice.NOTIFICATION_ID)!!
        assertEquals(app.getString(R.string.consent_notice_title), posted.extras.getString("android.title"))
        assertEquals(app.getString(R.string.consent_review), posted.actions.single().title)
        check("galatoomi")
        assertEquals("anonymous", server.callers.last())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() {
            // Reads Host.server once before any test, so whatever its first access sets up happens
            // before the first test rather than inside one.
            Host.server
        }
    }
}
