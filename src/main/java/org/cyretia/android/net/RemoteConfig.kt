/*
 * Keeps server-pushed client configuration in SharedPreferences and works out from it what the app
 * should show. refresh fetches through ConfigApi, stamps the fetch day, decodes the body and
 * passes it to apply, which checks each field and writes or removes its key through one editor.
 * The readers (pause, view, apk, newerLatest, claimPrompt) re-read those keys against the
 * installed version name and the current time, so a pause ends once its deadline passes, with no
 * further write. due and dueOnOpen decide when refresh should run, and every writer advances
 * AT_KEY so that it only moves forward.
 */
package org.cyretia.android.net

import android.content.SharedPreferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.cyretia.android.log.AppLog
import java.io.IOException
import java.net.URI

/**
 * Server-pushed remote state. The update-required and server pauses are TTLs that
 * lapse on their own; the latest-version nudge, update URL, APK target and message
 * persist until the next successful fetch replaces or clears them. Invalid values
 * are dropped, so they behave like an absent field.
 */
object RemoteConfig {
    // The "major.minor.patch" prefix of a version name (a trailing revision segment
    // is ignored), and an exact "major.minor.patch" version.
    private val VERSION_START = Regex("^([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})(?![0-9])")
    private val VERSION = Regex("^([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})$")
    // Default update destination.
    const val DEFAULT_UPDATE_URL = "https://play.google.com/store/apps/details?id=org.cyretia.android"
    /**
     * MAX_URL caps the raw URL string in httpsUrl; MAX_ID and MAX_TEXT cap the message id and text
     * in code points, and each must also be at least one.
     */
    private const val MAX_URL = 512
    private const val MAX_ID = 32
    private const val MAX_TEXT = 280
    private const val TAG = "OromoNet"

    // Bounds the dismissed list.
    const val MAX_DISMISSED = 20
    /**
     * apply writes or removes the min, latest, URL, message, APK, pause and AT keys on every
     * decoded body; the dismissed, prompted, fetched-day and open-fetch keys change only through
     * their own methods.
     */
    const val MIN_KEY = "remote.min"
    const val LATEST_KEY = "remote.latest"
    const val LATEST_DISMISSED_KEY = "remote.latest.dismissed"
    const val PROMPTED_KEY = "remote.latest.prompted"
    const val APK_URL_KEY = "remote.apk.url"
    const val APK_SHA_KEY = "remote.apk.sha256"
    const val APK_SIZE_KEY = "remote.apk.size"
    const val URL_KEY = "remote.url"
    const val AT_KEY = "remote.at"
    const val UPDATE_UNTIL_KEY = "remote.updateUntil"
    const val PAUSED_UNTIL_KEY = "remote.pausedUntil"
    const val MSG_ID_KEY = "remote.msg.id"
    const val MSG_TEXT_KEY = "remote.msg.text"
    const val MSG_DISMISSED_KEY = "remote.msg.dismissed"
    const val FETCHED_DAY_KEY = "remote.fetchedDay"
    const val OPEN_FETCH_AT_KEY = "remote.openFetchAt"
    /**
     * RECHECK_MS is one hour and is used for both pause TTLs; OPEN_FETCH_MS is ten minutes between
     * open-time fetches.
     */
    const val RECHECK_MS = 3_600_000L
    const val OPEN_FETCH_MS = 600_000L
    // Largest APK size accepted from the server.
    const val MAX_APK_BYTES = 200L * 1024 * 1024
    /**
     * The dismissed message ids are stored as a JSON array string under MSG_DISMISSED_KEY.
     */
    private val IDS: KSerializer<List<String>> = ListSerializer(String.serializer())

    /**
     * The core semantic version of a version NAME: its "major.minor.patch"
     * prefix, ignoring any trailing revision segment (or any non-numeric suffix).
     */
    fun core(versionName: String): List<Long>? {
        // The lookahead stops a match that would split a digit run, so "2.0.1-rc" gives [2, 0, 1],
        // while a ten-digit patch gives null.
        val m = VERSION_START.find(versionName) ?: return null
        // groupValues[0] is the whole match, so drop(1) leaves exactly the three components.
        return m.groupValues.drop(1).map { it.toLong() }
    }

    /** Null for malformed input, so garbage degrades to "no constraint". */
    fun semver(s: String?): List<Long>? {
        if (s == null) return null
        val m = VERSION.matchEntire(s) ?: return null
        return m.groupValues.drop(1).map { it.toLong() }
    }

    /** Whole UTC days since epoch. */
    fun utcDay(ms: Long) = Math.floorDiv(ms, RateStatus.DAY_MS)

    /**
     * Both lists come from the three-group patterns, so they always have the same length; the
     * first differing component decides, e.g. [1,10,0] against [1,9,5] is newer at index 1, and
     * equal versions are not newer.
     */
    private fun newer(a: List<Long>, than: List<Long>): Boolean {
        for (i in a.indices) if (a[i] != than[i]) return a[i] > than[i]
        return false
    }

    private fun httpsUrl(s: String): Boolean {
        if (s.length > MAX_URL) return false
        // A string the URI parser rejects counts as not https rather than throwing.
        val uri = runCatching { URI(s) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
    }

    /**
     * Every change goes through one editor and is committed together by the final apply().
     */
    fun apply(prefs: SharedPreferences, body: ClientConfigBody, installed: String, nowMs: Long) {
        val e = prefs.edit()
        val min = semver(body.minVersion)
        // The update pause is a TTL: an absent or satisfied floor lifts it.
        // Compared against [core] so a trailing revision segment of the installed
        // name is ignored.
        val installedCore = core(installed)
        if (min != null && installedCore != null && newer(min, installedCore)) e.putLong(UPDATE_UNTIL_KEY, nowMs + RECHECK_MS)
        else e.remove(UPDATE_UNTIL_KEY)
        // Same TTL shape: enabled checking lifts the pause.
        if (!body.checkingEnabled) e.putLong(PAUSED_UNTIL_KEY, nowMs + RECHECK_MS)
        else e.remove(PAUSED_UNTIL_KEY)
        if (min != null) e.putString(MIN_KEY, body.minVersion) else e.remove(MIN_KEY)
        // Stored verbatim when well-formed.
        if (semver(body.latestVersion) != null) e.putString(LATEST_KEY, body.latestVersion)
        else e.remove(LATEST_KEY)
        // https-only and length-capped; anything else clears the stored URL.
        val url = body.updateUrl?.takeIf { httpsUrl(it) }
        if (url != null) e.putString(URL_KEY, url) else e.remove(URL_KEY)
        // Lengths are counted in code points, not UTF-16 units.
        val msg = body.message?.takeIf {
            // An emoji counts as one code point; an empty id or text drops the whole message.
            it.id.codePointCount(0, it.id.length) in 1..MAX_ID &&
                it.text.codePointCount(0, it.text.length) in 1..MAX_TEXT
        }
        if (msg != null) e.putString(MSG_ID_KEY, msg.id).putString(MSG_TEXT_KEY, msg.text)
        else e.remove(MSG_ID_KEY).remove(MSG_TEXT_KEY)
        // Ship info travels WHOLE or not at all: a URL without a valid digest
        // is dropped together with the digest and size.
        val ship = body.apkUrl?.takeIf { httpsUrl(it) }
        // Only 64 lowercase hex characters pass, so an uppercase digest clears the ship info.
        val sha = body.apkSha256?.takeIf { SHA256.matches(it) }
        if (ship != null && sha != null) {
            e.putString(APK_URL_KEY, ship).putString(APK_SHA_KEY, sha)
            // An out-of-range size is left out.
            val sz = body.apkSize?.takeIf { it in 1..MAX_APK_BYTES }
            if (sz != null) e.putLong(APK_SIZE_KEY, sz) else e.remove(APK_SIZE_KEY)
        } else e.remove(APK_URL_KEY).remove(APK_SHA_KEY).remove(APK_SIZE_KEY)
        // Monotonic write stamp; the +1 keeps it advancing within one ms or after a clock swing-back.
        e.putLong(AT_KEY, maxOf(nowMs, prefs.getLong(AT_KEY, 0L) + 1)).apply()
    }

    /** Starts the update-required pause for [RECHECK_MS] from [nowMs]. */
    fun markUpdateRequired(prefs: SharedPreferences, nowMs: Long) {
        // Shares the same TTL key as the server's update-required floor.
        prefs.edit().putLong(UPDATE_UNTIL_KEY, nowMs + RECHECK_MS)
            .putLong(AT_KEY, maxOf(nowMs, prefs.getLong(AT_KEY, 0L) + 1)).apply()
        AppLog.i(TAG, "paused reason=update forMs=$RECHECK_MS")
    }
    /**
     * The update pause wins when both are active, and a deadline equal to nowMs has already
     * lapsed.
     */
    fun pause(prefs: SharedPreferences, nowMs: Long): Pause? {
        val update = prefs.getLong(UPDATE_UNTIL_KEY, 0L)
        if (update > nowMs) return Pause(PauseKind.UPDATE, update)
        val until = prefs.getLong(PAUSED_UNTIL_KEY, 0L)
        if (until > nowMs) return Pause(PauseKind.SERVER, until)
        return null
    }

    /** The day gate: once per UTC day, or whenever a pause is active. */
    fun due(prefs: SharedPreferences, nowMs: Long) =
        prefs.getLong(FETCHED_DAY_KEY, -1L) != utcDay(nowMs) || pause(prefs, nowMs) != null

    /** Open-time fetch throttle. */
    fun dueOnOpen(prefs: SharedPreferences, nowMs: Long): Boolean {
        // An anchor of 0 means no open-time fetch has been recorded. Example: anchor 1,000,000 and
        // now 1,300,000 is only 300,000 ms later, so not due.
        val at = prefs.getLong(OPEN_FETCH_AT_KEY, 0L)
        // The backward-clock arm self-heals a skewed future anchor.
        return at == 0L || nowMs - at >= OPEN_FETCH_MS || nowMs < at
    }

    /**
     * dueOnOpen never writes, so the caller must record each open-time attempt here.
     */
    fun markOpenFetch(prefs: SharedPreferences, nowMs: Long) {
        prefs.edit().putLong(OPEN_FETCH_AT_KEY, nowMs).apply()
    }

    /** Fetches the config, applies it when valid, and returns a short status: the
     *  HTTP code, the code followed by "bad" for an undecodable body, or "io". */
    suspend fun refresh(api: ConfigApi, prefs: SharedPreferences, installed: String, nowMs: Long): String {
        // Only IOException becomes "io"; any other exception reaches the caller, and the fetch day
        // is not stamped.
        val response = try {
            api.config()
        } catch (t: IOException) {
            return "io" // transport failures only
        }
        // The day is stamped for any HTTP response, errors included, so after a 500 the day gate
        // stays closed unless a pause is active.
        prefs.edit().putLong(FETCHED_DAY_KEY, utcDay(nowMs)).apply()
        if (!response.isSuccessful) {
            // The error body is closed to release the connection before the code is returned.
            response.errorBody()?.close()
            return response.code().toString()
        }
        // A missing or undecodable body applies nothing.
        val body = runCatching {
            // A null body skips use and yields null; a decode exception is caught by runCatching;
            // both return e.g. "200bad" without applying anything.
            response.body()?.use { RetrofitFactory.json.decodeFromString(ClientConfigBody.serializer(), it.string()) }
        }.getOrNull() ?: return "${response.code()}bad"
        apply(prefs, body, installed, nowMs)
        return response.code().toString()
    }

    /** Everything the foreground surfaces need, from one read. */
    fun view(prefs: SharedPreferences, installed: String, nowMs: Long): RemoteView {
        val updateUntil = prefs.getLong(UPDATE_UNTIL_KEY, 0L).takeIf { it > nowMs }
        val paused = prefs.getLong(PAUSED_UNTIL_KEY, 0L).takeIf { it > nowMs }
        val installedCore = core(installed)
        // Validated on read too: only a well-formed, newer, undismissed latest is surfaced.
        val latest = prefs.getString(LATEST_KEY, null)?.takeIf { v ->
            val parsed = semver(v)
            parsed != null && installedCore != null && newer(parsed, installedCore) &&
                v != prefs.getString(LATEST_DISMISSED_KEY, null)
        }
        val msgId = prefs.getString(MSG_ID_KEY, null)
        val msgText = prefs.getString(MSG_TEXT_KEY, null)
        // The stored text is also sent as the pause text while the server pause is active, even if
        // the message was dismissed; the deadline is the earlier of the active ones, or 0 when
        // neither is live.
        val message = if (msgId != null && msgText != null && msgId !in dismissed(prefs)) ClientMessage(msgId, msgText) else null
        return RemoteView(updateUntil != null, paused != null,
            if (paused != null) msgText else null, listOfNotNull(updateUntil, paused).minOrNull() ?: 0L,
            latest, prefs.getString(URL_KEY, null), message)
    }

    private fun dismissed(prefs: SharedPreferences): List<String> {
        val raw = prefs.getString(MSG_DISMISSED_KEY, null) ?: return emptyList()
        // A corrupt stored list reads as empty, so past dismissals are forgotten rather than
        // raising an error.
        return runCatching { RetrofitFactory.json.decodeFromString(IDS, raw) }.getOrElse { emptyList() }
    }

    /** Dismissal is per id. Take-LAST prunes the OLDEST entries; re-dismissing an id
     *  moves it to the end of the list. */
    fun dismissMessage(prefs: SharedPreferences, id: String) {
        // Example: [a, b, c] dismissing b gives [a, c, b]; with 20 entries, a new id pushes out
        // the first.
        val kept = (dismissed(prefs) - id + id).takeLast(MAX_DISMISSED)
        // A dismissal does not advance [FETCHED_DAY_KEY], but it does advance [AT_KEY].
        prefs.edit().putString(MSG_DISMISSED_KEY, RetrofitFactory.json.encodeToString(IDS, kept))
            .putLong(AT_KEY, maxOf(System.currentTimeMillis(), prefs.getLong(AT_KEY, 0L) + 1)).apply()
    }

    /** Records [version] as the dismissed latest version. */
    fun dismissLatest(prefs: SharedPreferences, version: String) {
        // Advances the write stamp like every other write.
        prefs.edit().putString(LATEST_DISMISSED_KEY, version)
            .putLong(AT_KEY, maxOf(System.currentTimeMillis(), prefs.getLong(AT_KEY, 0L) + 1)).apply()
    }

    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /** A target only exists when it is ACTIONABLE for this build: stored ship info
     *  for a latest version ahead of the running one. Otherwise null. */
    fun apk(prefs: SharedPreferences, installed: String): ApkInfo? {
        // Any missing key, malformed latest or unparseable installed name yields null.
        val url = prefs.getString(APK_URL_KEY, null) ?: return null
        val sha = prefs.getString(APK_SHA_KEY, null) ?: return null
        val latest = prefs.getString(LATEST_KEY, null) ?: return null
        val parsed = semver(latest) ?: return null
        val own = core(installed) ?: return null
        if (!newer(parsed, own)) return null
        // A stored size of 0 means none was accepted, so it maps to null; dismissal of latest is
        // not checked here.
        return ApkInfo(url, sha, prefs.getLong(APK_SIZE_KEY, 0).takeIf { it > 0 }, latest)
    }

    /** The informational nudge's test — same comparison [claimPrompt] uses, no side effects. */
    fun newerLatest(prefs: SharedPreferences, installed: String): String? {
        val latest = prefs.getString(LATEST_KEY, null) ?: return null
        val parsed = semver(latest) ?: return null
        val own = core(installed) ?: return null
        return if (newer(parsed, own)) latest else null
    }

    /** Claims a version for the prompted-latch: returns it only when no update-required
     *  pause is active and it is strictly newer than [installed], not already prompted
     *  for, and not dismissed. */
    fun claimPrompt(prefs: SharedPreferences, installed: String, nowMs: Long): String? {
        // No prompt is claimed during an update-required pause. The latch below means each version
        // is claimed at most once until PROMPTED_KEY holds another one.
        if (updateUntil(prefs, nowMs) != null) return null
        val latest = newerLatest(prefs, installed) ?: return null
        if (latest == prefs.getString(PROMPTED_KEY, null) || latest == prefs.getString(LATEST_DISMISSED_KEY, null)) return null
        prefs.edit().putString(PROMPTED_KEY, latest).apply()
        return latest
    }

    /** The update-required deadline while it is active, else null. */
    fun updateUntil(prefs: SharedPreferences, nowMs: Long): Long? =
        prefs.getLong(UPDATE_UNTIL_KEY, 0L).takeIf { it > nowMs }

    /**
     * Both suppliers are called anew on each use, so RateStatus always sees the current
     * preferences and clock.
     */
    fun rateStatus(prefs: () -> SharedPreferences, clock: () -> Long = System::currentTimeMillis) =
        RateStatus({ now -> pause(prefs(), now) }, { now -> markUpdateRequired(prefs(), now) }, clock)
}
