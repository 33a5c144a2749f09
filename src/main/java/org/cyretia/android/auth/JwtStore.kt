/*
 * Keeps one login (encrypted token, optional email, absolute expiry in epoch seconds) in a
 * dedicated preferences DataStore and mirrors the last disk read or write in an in-memory cache.
 * save encrypts, writes, then caches; load and clearIf read from disk and decrypt; usable and
 * clearIf reuse the cache once loaded is set. Every disk operation runs under one Mutex, and the
 * private Locked helpers expect the caller to already hold it, because a coroutine Mutex is not
 * reentrant. isExpired is the only synchronous reader and sees whatever the last locked operation
 * cached.
 */
package org.cyretia.android.auth

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.security.UnrecoverableKeyException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.cyretia.android.log.AppLog

/*
 * The preferencesDataStore delegate gives one DataStore per process for this file; it must stay a
 * single top-level property, since two DataStores on one file conflict.
 */
/**
 * Preferences DataStore ("oromo_auth") for the encrypted auth data. A corrupt
 * file is replaced with empty preferences instead of failing.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(
  name = "oromo_auth",
  corruptionHandler = ReplaceFileCorruptionHandler {
    // A corrupt file wipes the stored auth, so callers see no session instead of an exception.
    emptyPreferences()
  },
)

/**
 * Keystore-bound store for the session JWT, kept in **its own** [DataStore], independent of the
 * settings store, so a corrupt token degrades to *signed out*.
 *
 * The JWT is **encrypted at rest** with a [JwtCrypto] key: the ciphertext is what this store persists.
 * There is **no plaintext fallback** — the token is never written unencrypted; if encryption fails,
 * [save] fails and the user is simply signed out (fail closed).
 *
 * All access is mutex-serialised, so a [clear] (sign-out) can never race a concurrent [save]. The JWT
 * is never logged — only the storage outcome is reported.
 */
class JwtStore internal constructor(
    private val dataStore: DataStore<Preferences>,
    private val crypto: JwtCrypto = KeystoreCrypto(),
) {

    /** Production wiring: the auth-owned DataStore on the application context, real Keystore crypto. */
    constructor(context: Context, crypto: JwtCrypto = KeystoreCrypto()) :
        this(context.applicationContext.authDataStore, crypto)

    // Reads/writes touch two fields (cache + loaded) non-atomically; the mutex makes each op atomic so
    // a concurrent save/clear can never interleave the bookkeeping.
    private val lock = Mutex()

    /** The cached login, or null. @Volatile so the synchronous [isExpired] reads a consistent reference. */
    @Volatile
    private var cached: StoredAuth? = null

    /** True once the store has been read since the last mutation; coalesces [usable]'s disk read. */
    @Volatile
    private var loaded: Boolean = false

    /**
     * Persists a successful login, encrypting the JWT at rest. Returns true if it was stored AND cached as
     * signed in — false if the encrypt step failed (no plaintext is ever written, so the user is
     * simply signed out) or the write failed with an I/O error.
     */
    suspend fun save(token: String, email: String?, expiresInSec: Int): Boolean = lock.withLock {
        // Converts the relative lifetime into an absolute epoch second, e.g. a save at second 1000
        // with expiresInSec 3600 stores 4600.
        val expiresAt = nowSec() + expiresInSec
        val envelope: String = try {
            // The ciphertext is Base64-encoded with NO_WRAP so it fits a string preference as a
            // single line; loadLocked must decode with the same flag.
            Base64.encodeToString(crypto.encrypt(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            // "Encrypted or not at all": a broken key never silently writes the session token in the
            // clear. On a permanent key failure drop the dead key too, so the next sign-in builds a fresh one.
            AppLog.w(TAG, "token encryption failed; not signed in", e)
            // Only a permanent key failure found in the cause chain resets the key; any other
            // encryption error just returns false and leaves the key in place.
            if (isPermanentKeyFailure(e)) crypto.reset()
            return@withLock false
        }
        try {
            // All three keys change in one edit, so a stored token never pairs with an older
            // expiry; a null email removes any email left by an earlier login.
            dataStore.edit { prefs ->
                prefs[TOKEN] = envelope
                prefs[EXPIRES_AT] = expiresAt
                if (email == null) prefs.remove(EMAIL) else prefs[EMAIL] = email
            }
        } catch (e: IOException) {
            AppLog.w(TAG, "token write failed", e)
            return@withLock false
        }
        // The cache changes only after the write succeeded, so a failed save leaves the previous
        // cached login and loaded flag untouched.
        cached = StoredAuth(token = token, email = email, expiresAtEpochSec = expiresAt)
        loaded = true
        true
    }

    /** The stored login (decrypted JWT) straight from disk (refreshes [cached]), or null if absent/unreadable/undecryptable. */
    suspend fun load(): StoredAuth? = lock.withLock { loadLocked() }

    /**
     * Must be called with lock held; load and clearIf are its only callers.
     */
    private suspend fun loadLocked(): StoredAuth? {
        val prefs = try {
            dataStore.data.first()
        } catch (e: IOException) {
            // A transiently-unreadable file must not be mistaken for a missing one. Keep the last
            // cached value; the next read/save reconciles it.
            AppLog.w(TAG, "token read failed", e)
            // loaded is left as it was, so if nothing was read yet, the next usable call tries the
            // disk again.
            return null
        }
        val envelope = prefs[TOKEN]
        val expiresAt = prefs[EXPIRES_AT]
        // No envelope or expiry stored: treat it as signed out.
        if (envelope == null || expiresAt == null) {
            cached = null
            loaded = true
            return null
        }
        val token: String? = try {
            crypto.decrypt(Base64.decode(envelope, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Base64.decode rejects a torn/corrupt envelope with IllegalArgumentException — treat it as
            // "no valid login" (signed out) rather than letting a bad DataStore value crash the caller.
            null
        } catch (e: Exception) {
            // Wrong key / tampered ciphertext → treat the token as invalid (signed out), never crash.
            AppLog.w(TAG, "token decryption failed; treating as signed out", e)
            null
        }
        // Email is optional, so a login without one is still valid; only a missing token or expiry
        // signs out.
        val stored = token?.let { StoredAuth(it, prefs[EMAIL], expiresAt) }
        cached = stored
        loaded = true
        return stored
    }

    /** Clears the session (sign-out / reject) and drops the cache. */
    suspend fun clear() {
        lock.withLock { clearLocked() }
    }

    /**
     * The cache is dropped before the disk edit, and loaded is set so usable will not re-read a
     * file whose clear failed; only an explicit load or clearIf can read it back.
     */
    private suspend fun clearLocked() {
        cached = null
        loaded = true
        try {
            // This file holds only the auth keys, so the whole preferences file can be cleared outright.
            dataStore.edit { it.clear() }
        } catch (e: IOException) {
            // The cache is already cleared, so we don't re-store a token; the stale file is wiped on the
            // next successful write/clear.
            AppLog.w(TAG, "token clear failed", e)
        }
    }

    /**
     * Clears ONLY if the currently-stored token is still [token], otherwise leaves the store untouched.
     *
     * Runs as a single mutex-held read→compare→clear, so a fresh login persisted concurrently by
     * another sign-in (different [token]) is never clobbered. Returns true if it cleared, false if the
     * token had already changed.
     */
    suspend fun clearIf(token: String): Boolean = lock.withLock {
        // Reuses the cache when already loaded; otherwise it reads under the held lock with
        // loadLocked, since calling load here would deadlock on the same Mutex.
        val current = if (loaded) cached else loadLocked()
        // Example: after a newer sign-in saved token B, clearIf(A) returns false and B stays
        // stored. With nothing stored, null never equals token, so it also returns false.
        if (current?.token != token) return@withLock false
        clearLocked()
        true
    }

    /** Sync expiry check against the cache — `true` when no token is cached (e.g. before [load]/[usable] runs). */
    fun isExpired(nowEpochSec: Long): Boolean = cached?.isExpired(nowEpochSec) ?: true

    /**
     * The stored login if it is still usable, else null. Reads the store once and caches it, so later
     * calls hit the cache until the token is cleared or replaced.
     */
    suspend fun usable(nowEpochSec: Long): StoredAuth? {
        // load takes the lock itself. Expiry is then judged by StoredAuth.isExpired, so an expired
        // login stays cached but is returned as null.
        val stored = if (loaded) cached else load()
        return stored?.takeIf { !it.isExpired(nowEpochSec) }
    }

    /**
     * Integer division truncates to whole seconds, matching the seconds stored in EXPIRES_AT.
     */
    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** True when the failure means the Keystore key is permanently gone (so it must be reset, not retried). */
    private fun isPermanentKeyFailure(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.take(8).any {
            // take(8) bounds the walk up the cause chain, so a very long or cyclic chain cannot
            // loop forever.
            it is KeyPermanentlyInvalidatedException || it is UnrecoverableKeyException
        }

    companion object {
        private const val TAG = "OromoAuth"

        /** Expiry leeway in seconds. */
        const val SKEW_S = 60L

        const val DATASTORE_NAME = "oromo_auth"

        /** Alias of the Keystore key the JWT is encrypted under. */
        const val KEY_ALIAS = "spell_jwt_v1"

        /**
         * Renaming any of these keys makes existing stored values unreadable; a missing token or
         * expiry then reads as signed out.
         */
        val TOKEN = stringPreferencesKey("jwt_v1")
        val EMAIL = stringPreferencesKey("email_v1")
        val EXPIRES_AT = longPreferencesKey("expires_at_v1") // absolute epoch seconds
    }
}
