/*
 * Exercises the word-check pipeline and the jobs around it against the shared test server:
 * CheckRepository batching and caching, WordCache lifetimes, RateStatus pauses, remote config and
 * the daily ping sent by RemoteControl.daily, and the feedback outbox drained by its WorkManager
 * job. Before each test the device gets a random ANDROID_ID and accepted consent, and the server's
 * batch size, limits, minimum version, availability and config are reset. Some tests skip the
 * app's own objects and build CheckRepository or RateStatus directly, with a fake CheckApi or with
 * lambdas as the remote pause source and the update callback.
 */
package org.cyretia.android.net

import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.ResponseBody.Companion.toResponseBody
import org.cyretia.android.Host
import org.cyretia.android.app
import org.cyretia.android.feedback.FeedbackFacts
import org.cyretia.android.feedback.FeedbackOutcome
import org.cyretia.android.feedback.FeedbackReason
import org.cyretia.android.feedback.FeedbackWorker
import org.cyretia.android.feedback.feedbackItem
import org.cyretia.android.health.RemoteControl
import org.cyretia.android.log.AppLog
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.policy.FixCounter
import org.cyretia.android.policy.LimitReached
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CheckServerJobsTest {
    private val server = Host.server
    /**
     * Getters, so each test reads the objects of its own application instance.
     */
    private val repo get() = app.checkRepository
    private val prefs get() = app.settingsPrefs()

    /** A consenting device of its own, so the server counts its calls apart from other tests'. */
    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
        ConsentStore.of(app).accept()
        with(server.settings) {
            // engineVersion is not reset here, which is why the cache test puts it back in a
            // finally block.
            maxBatch = 200; limitDay = null; limitMonth = null; minVersion = null; unavailable = false
            config = buildJsonObject { put("checking_enabled", true) }
        }
    }

    private fun check(vararg words: String) = runBlocking { repo.check(words.toList()) { null } }

    /**
     * nowMs can be moved forward, which lets the ping test cross into the next UTC day.
     */
    private fun daily(nowMs: Long = System.currentTimeMillis()) = runBlocking { RemoteControl.daily(app, nowMs = nowMs) }

    @Test
    fun wordsAreCheckedAtTheServerOnceThenFromTheCacheWithCandidatesAndSuggestions() {
        val statuses = mapOf("akkam" to WordStatus.OK, "akkamm" to WordStatus.ERROR)
        // The repeated word is requested once, so two words go to the server; the second call is
        // answered entirely from the cache.
        val first = check("akkam", "akkamm", "akkam")
        assertEquals(statuses, first.perWord)
        assertEquals(2, first.requested)
        val again = check("akkamm", "akkam")
        assertEquals(statuses, again.perWord)
        assertEquals(0, again.requested)
        // candidate gives the server's first suggestion for a cached error word, and
        // suggestDetailed gives every suggestion per word with no failure.
        assertEquals(server.suggestionsFor("akkamm").first(), repo.candidate("akkamm"))
        val suggested = runBlocking { repo.suggestDetailed(listOf("akkamm", "nagga")) { null } }
        assertEquals(listOf("akkamm", "nagga").associateWith { server.suggestionsFor(it) }, suggested.alternatives)
        assertNull(suggested.failure)
    }

    @Test
    fun eachStatusIsCachedForItsLifetimeAndANewEngineVersionFlushesTheCache() {
        val cache = WordCache()
        // Lifetimes are 3600 for OK, 1800 for WARN and ERROR and 900 for UNKNOWN; an OK entry put
        // at 1000 is still there at 4599 and gone at 4600.
        for ((status, ttl) in listOf(WordStatus.OK to 3600, WordStatus.WARN to 1800, WordStatus.ERROR to 1800, WordStatus.UNKNOWN to 900)) {
            cache.put("w", WordCache.Entry.of(status, null, emptyList(), 1000))
            assertNotNull(cache.get("w", 1000L + ttl - 1))
            assertNull(cache.get("w", 1000L + ttl))
        }
        check("akkam")
        server.settings.engineVersion = "local-2"
        try {
            // This answer carries the new engine version and flushes the cache, so the earlier
            // word must be requested again.
            check("nagaa")
            assertEquals(1, check("akkam").requested)
        } finally {
            server.settings.engineVersion = "local-1"
        }
    }

    @Test
    fun a413HalvesTheBatchDownToTwentyFiveAndEachAnsweredBatchDoublesItBack() {
        val words = Array(250) { "sagalee$it" }
        server.settings.maxBatch = 20
        // Each check fails with "http 413" while the server accepts only 20 words; the batch size
        // halves from 100 to 50 to 25 and stays at the floor of 25.
        val sizes = List(4) { assertEquals("http 413", check(*words).failure); repo.nextBatchSize }
        assertEquals(listOf(100, 50, 25, 25), sizes)
        server.settings.maxBatch = 25
        // Once 25 words are accepted, all 250 are answered and the answered batches bring the size
        // back to MAX_BATCH.
        assertEquals(250, check(*words).perWord.size)
        assertEquals(CheckRepository.MAX_BATCH, repo.nextBatchSize)
    }

    @Test
    fun wordsAnEarlierBatchLeftUnansweredStayUncheckedWhenALaterBatchFails() {
        // The first call answers only its first word and every later call fails with HTTP 500.
        val api = object : CheckApi {
            var calls = 0
            override suspend fun check(req: CheckRequest): Response<CheckResponse> =
                if (calls++ > 0) Response.error(500, "".toResponseBody())
                else Response.success(CheckResponse(results = listOf(CheckResultItem("0", req.items[0].word, "ok"))))
        }
        // With batches of two, the first batch returns a result for "akkam" alone and the second
        // batch, "bareda", fails, so both "nagaa" and "bareda" stay unchecked.
        val result = runBlocking { CheckRepository(api, WordCache(), RateStatus(), batchSize = 2).check(listOf("akkam", "nagaa", "bareda")) { null } }
        assertEquals(listOf("nagaa", "bareda"), result.unchecked)
    }

    @Test
    fun aDayLimitIsRecordedAndPausesChecksUntilUtcMidnight() {
        server.settings.limitDay = 1
        server.settings.limitMonth = 1000
        // Each outcome passes through UsageStore.record, which counts today's use and stores a
        // limit when one is reached.
        UsageStore.record(prefs, check("akkam"))
        assertEquals(1, UsageStore.today(prefs)!!.used)
        val limited = check("nagaa")
        UsageStore.record(prefs, limited)
        val pause = limited.pause!!
        assertEquals(PauseKind.DAY, pause.kind)
        // The day pause ends at the next UTC midnight as UsageStore computes it, within two
        // seconds.
        assertTrue(Math.abs(UsageStore.nextReset() - pause.untilEpochMs) < 2_000)
        assertEquals(LimitReached(false, pause.untilEpochMs), UsageStore.limitReached(prefs))
        val calls = server.callers.size
        // While paused the word comes back unchecked and the server receives no call.
        assertEquals(listOf("galatoomi"), check("galatoomi").unchecked)
        assertEquals(calls, server.callers.size)
    }

    @Test
    fun ratePausesFollowTheAnswersTheLatestLocalOneAndAnyRemoteOneWin() {
        var remote: Pause? = null
        var updateRequiredAt = 0L
        // The first lambda supplies a remote pause and the second receives the time an HTTP 426
        // was observed.
        val rate = RateStatus({ remote }, { updateRequiredAt = it })
        // A 429 observed at 0 pauses for a minute, ending at 0 + MINUTE_MS.
        rate.observe(429, null, 0)
        assertEquals(Pause(PauseKind.MINUTE, RateStatus.MINUTE_MS), rate.isPaused(1))
        rate.observe(402, RateHeaders(reason = "month"), 0)
        // A 402 stays a month pause ending at MONTH_MS, even when it carries a 30-second
        // retry-after.
        rate.observe(402, RateHeaders(retryAfterSec = 30), 0)
        assertEquals(Pause(PauseKind.MONTH, RateStatus.MONTH_MS), rate.isPaused(1))
        // A remote pause is returned in place of the local one while it is set.
        remote = Pause(PauseKind.UPDATE, 5)
        assertEquals(remote, rate.isPaused(1))
        remote = null
        // A 204 observed at 2 lifts the local pause.
        rate.observe(204, null, 2)
        assertNull(rate.isPaused(3))
        rate.observe(426, null, 7)
        assertEquals(7L, updateRequiredAt)
    }

    @Test
    fun configAndA426PauseChecksTheUpdateBeforeTheKillSwitchUntilTheServerLiftsThem() {
        // With checking disabled and a minimum version in the config, checks pause for UPDATE
        // rather than SERVER; each daily() fetches the changed config.
        server.settings.config = config(enabled = false, min = "1.0.6")
        daily()
        assertEquals(PauseKind.UPDATE, check("akkam").pause?.kind)
        server.settings.config = config(enabled = false)
        daily()
        assertEquals(PauseKind.SERVER, check("akkam").pause?.kind)
        server.settings.config = config(enabled = true)
        daily()
        assertNull(check("akkam").pause)
        server.settings.config = config(enabled = false)
        daily()
        assertNull(check("nagaa").pause)
        // The server's minimum, as opposed to the one in config, answers the check itself, and
        // that answer turns into an UPDATE pause.
        server.settings.minVersion = "1.0.6"
        assertEquals(PauseKind.UPDATE, check("galatoomi").pause?.kind)
    }

    private fun config(enabled: Boolean, min: String? = null): JsonObject = buildJsonObject {
        put("checking_enabled", enabled)
        min?.let { put("min_version", it) }
    }

    @Test
    fun feedbackGoesWithLogAndCrashLinesAndWhileTheServerIsDownWaitsForTheFlush() {
        // A crash and a log line are recorded first so both appear in the feedback's facts.
        app.crashTrace.record(Thread.currentThread(), IllegalStateException())
        AppLog.i("OromoTest", "before feedback")
        val item = feedbackItem(
            FeedbackReason.BUG, "Yaada", "", technical = true,
            FeedbackFacts.current("on", "om", AppLog.snapshot().lines(), app.crashTrace.lines()),
        )
        server.settings.unavailable = true
        // While the server is down the item is queued and the job asks for a retry; once the
        // server is back the job delivers it.
        assertEquals(FeedbackOutcome.Queued, runBlocking { app.feedbackOutbox.submit(item) })
        val work = WorkManager.getInstance(app)
        assertTrue(work.runNow(FeedbackWorker.WORK_NAME) is ListenableWorker.Result.Retry)
        server.settings.unavailable = false
        val arrived = server.feedback.size
        assertTrue(work.runNow(FeedbackWorker.WORK_NAME) is ListenableWorker.Result.Success)
        assertEquals(arrived + 1, server.feedback.size)
        val trace = server.feedback.last()["trace"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(trace.any { it.endsWith("I/OromoTest before feedback") })
        // After delivery the trace carries the log line and the exception class, and the stored
        // crash lines are cleared.
        assertTrue("java.lang.IllegalStateException" in trace)
        assertEquals(emptyList<String>(), app.crashTrace.lines())
        // The server numbers feedback by arrival, so the delivered item took arrived + 1 and a
        // direct submit now gets arrived + 2.
        assertEquals(FeedbackOutcome.Sent("fb-${arrived + 2}"), runBlocking { app.feedbackOutbox.submit(item) })
    }

    @Test
    fun pingCountsCheckCallsAndFixesAndGoesOncePerUtcDayRetryingAfterAServerError() {
        check("akkam")
        check("nagaa")
        // Two check calls and one FixCounter.record give the counts 2 and 1 expected in the ping.
        FixCounter.record(prefs)
        val pings = server.pings.size
        server.settings.unavailable = true
        // The first ping fails on HTTP 503, the second goes out, and a third on the same UTC day
        // sends nothing, so exactly one ping arrives.
        daily()
        server.settings.unavailable = false
        daily()
        daily()
        assertEquals(pings + 1, server.pings.size)
        fun counts() = server.pings.last().let { ping -> listOf("checks", "fixes_accepted").map { ping[it]!!.jsonPrimitive.content.toInt() } }
        assertEquals(listOf(2, 1), counts())
        // A day later a new ping is sent and reports zeros, since the counters restarted after the
        // previous report.
        daily(System.currentTimeMillis() + RateStatus.DAY_MS)
        assertEquals(listOf(0, 0), counts())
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
