/*
 * Counts the outcome of every HTTP call made through an OkHttp interceptor into a private
 * SharedPreferences file, and reports those counts in a ping once per day. The interceptor bumps
 * one counter per call. sendIfDue snapshots the counters, posts them together with the unsent
 * fixes count, and on a 2xx subtracts the snapshot from the stored values. All counter reads and
 * writes go through the object's synchronized helpers, so bump, subtract and counts never
 * interleave. The sentDay marker in the same file limits sending to one HTTP-answered attempt per
 * day.
 */
package org.cyretia.android.health

import android.content.Context

import java.io.IOException
import java.io.InterruptedIOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Interceptor
import okhttp3.Response

import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.net.PingApi
import org.cyretia.android.net.PingBody
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.policy.FixCounter
import org.cyretia.android.ui.settings.settingsPrefs

/** Non-content health counters. The interceptor only counts: it returns the
 *  response untouched and rethrows every IO failure. */
object PingCounters {
    const val PREFS_NAME = "ping"
    const val CHECKS = "checks"
    const val ERR_TIMEOUT = "err_timeout"
    const val ERR_HTTP = "err_http" // 4xx/5xx except 402, 426 and 429
    const val ERR_OTHER = "err_other"
    /**
     * Upper bound for every counter. A counter already at 100_000 stays there when bumped, and
     * counts clamps stored values into 0..MAX.
     */
    private const val MAX = 100_000
    private val COUNTERS = listOf(CHECKS, ERR_TIMEOUT, ERR_HTTP, ERR_OTHER)
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun interceptor(context: Context): Interceptor {
        // The interceptor captures only the application context, so it can outlive the context
        // passed in.
        val app = context.applicationContext
        return Interceptor { chain ->
            // IO failures: timeouts (InterruptedIOException) and cancelled calls
            // count as err_timeout, everything else as err_other. We count AND
            // rethrow — never swallow.
            val response = try {
                chain.proceed(chain.request())
            } catch (io: IOException) {
                val timedOutOrCanceled =
                    io is InterruptedIOException || chain.call().isCanceled()
                bump(app, if (timedOutOrCanceled) ERR_TIMEOUT else ERR_OTHER)
                throw io
            }
            // 1xx and 3xx responses reach neither branch and are not counted. A 404 bumps
            // err_http, while a 429 bumps nothing.
            if (response.isSuccessful) {
                bump(app, CHECKS)
            } else if (response.code != 402 && response.code != 426 &&
                response.code != 429 && response.code >= 400
            ) {
                bump(app, ERR_HTTP)
            }
            response
        }
    }

    @Synchronized
    private fun bump(context: Context, key: String) {
        val p = prefs(context)
        // Read, increment and write happen under the object lock. apply() updates the in-memory
        // value at once, so the next bump sees the new count even before the disk write finishes.
        p.edit().putInt(key, (p.getInt(key, 0) + 1).coerceAtMost(MAX)).apply()
    }

    @Synchronized
    private fun subtract(context: Context, sent: Map<String, Int>) {
        val p = prefs(context)
        val e = p.edit()
        // Each sent value is subtracted per key with a floor of 0. For example, stored 7 minus
        // sent 5 leaves 2: the calls counted after the snapshot are kept.
        sent.forEach { (k, v) -> e.putInt(k, (p.getInt(k, 0) - v).coerceAtLeast(0)) }
        e.apply()
    }

    @Synchronized
    private fun counts(context: Context): Map<String, Int> {
        val p = prefs(context)
        // Every key in COUNTERS is always present in the map, which is what lets sendIfDue call
        // getValue without a missing-key failure.
        return COUNTERS.associateWith { p.getInt(it, 0).coerceIn(0, MAX) }
    }

    private const val SENT_DAY = "sentDay"

    /**
     * Send the once-a-day ping if it has not gone out yet today. On a 2xx the
     * sent counters and fixes.unsent are reduced by subtraction, never reset,
     * so counts recorded after the snapshot are not lost.
     * Skips entirely on an unknown installed version. Returns a short outcome
     * tag for logs.
     */
    suspend fun sendIfDue(
        context: Context,
        pingApi: PingApi,
        installed: String,
        sdk: Int,
        nowMs: Long,
    ): String {
        val prefs = prefs(context)
        val day = RemoteConfig.utcDay(nowMs)
        // Persisted once-a-day marker. It is written only after a 2xx or 4xx
        // response, never on an IO failure, so a no-network day retries later
        // the same day.
        if (prefs.getLong(SENT_DAY, -1L) == day) return "skip"
        // Returns before any network call when no core version can be derived from the installed
        // string, and SENT_DAY stays unwritten.
        val core = RemoteConfig.core(installed) ?: return "noversion"
        val settings = context.settingsPrefs()
        val sent = counts(context) // snapshot of the counters being sent
        // clamp the stored value into the valid range
        val fixes = settings.getInt(FixCounter.UNSENT_KEY, 0).coerceIn(0, MAX)
        val body = PingBody(
            appVersion = core.joinToString("."),
            sdk = sdk,
            serviceEnabled = ServiceEnabled.inSettings(context),
            checks = sent.getValue(CHECKS),
            fixesAccepted = fixes, // taken alongside the counter snapshot
            errTimeout = sent.getValue(ERR_TIMEOUT),
            errHttp = sent.getValue(ERR_HTTP),
            errOther = sent.getValue(ERR_OTHER),
        )
        val response = try {
            pingApi.ping(body)
        } catch (_: IOException) {
            // DELIBERATELY no counter changes: the snapshot is simply dropped.
            return "io" // no SENT_DAY: same-day retry is allowed (no-network days)
        }
        // Both bodies are closed because only the status code is used; closing releases the
        // underlying connection.
        response.body()?.close()
        response.errorBody()?.close()
        val code = response.code()
        if (!response.isSuccessful) {
            // A 5xx or any other non-4xx failure leaves SENT_DAY unwritten, so the next call on
            // the same day tries again.
            if (code in 400..499) {
                // client error (4xx): park until tomorrow
                prefs.edit().putLong(SENT_DAY, day).apply()
            }
            return code.toString() // non-2xx: counters survive
        }
        subtract(context, sent) // 2xx: remove what was sent
        // fixes may have been recorded between the snapshot above and now, so
        // only subtract what was actually sent; done on the main thread
        withContext(Dispatchers.Main.immediate) {
            settings.edit().putInt(
                FixCounter.UNSENT_KEY,
                (settings.getInt(FixCounter.UNSENT_KEY, 0) - fixes).coerceAtLeast(0),
            ).apply()
        }
        // The day marker is written last, only after both subtractions have been queued.
        prefs.edit().putLong(SENT_DAY, day).apply()
        return code.toString()
    }
}
