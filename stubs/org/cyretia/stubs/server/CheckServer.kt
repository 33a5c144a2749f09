/*
 * Stand-in for the CyreTia check server (not part of this project): a small HTTPS server on this
 * machine only, for the start command and the tests. It answers the paths the app's clients call:
 * POST v1/check (statuses and suggestions computed from the Afaan Oromo word list beside this file,
 * with the rate headers and the 429 / 402 / 426 / 413 answers its settings ask for, and 401 for a
 * session token it did not sign), GET v1/config, POST v1/ping, POST v1/feedback (kept for reading),
 * POST v1/auth/google, GET and DELETE v1/me, and an APK download; 503 to all while set unavailable.
 * Its certificate is made for localhost; trustThisServer() points the JVM's trust store settings
 * at it, so the app's https checks stay as they are.
 */
package org.cyretia.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class CheckServer(val settings: Settings = Settings()) : AutoCloseable {

    /** What the server does beyond plain answers; each is read per request. */
    class Settings {
        /** Checks allowed per caller per UTC day and month; null is no limit. */
        @Volatile var limitDay: Int? = null
        @Volatile var limitMonth: Int? = null
        /** Checks allowed per caller per minute before 429; null is no limit. */
        @Volatile var limitMinute: Int? = null
        /** Items one check call may carry before 413. */
        @Volatile var maxBatch: Int = 200
        /** Clients older than this (X-Client "android/x.y.z") get 426. */
        @Volatile var minVersion: String? = null
        /** The engine version sent with every check answer; changing it flushes the app's cache. */
        @Volatile var engineVersion: String = "local-1"
        /** The JSON object GET v1/config answers with. */
        @Volatile var config: JsonObject = buildJsonObject { put("checking_enabled", true) }
        /** The APK served at [APK_PATH]. */
        @Volatile var apk: File? = null
        /** Key that signs the sign-in stand-in's ID tokens and this server's session tokens. */
        @Volatile var signingKey: String = System.getProperty("cyretia.signin.key", "local-signing-key")
        /** Session lifetime in seconds. */
        @Volatile var sessionSeconds: Long = 30L * 24 * 3600
        /** While true every request gets 503, as from a server that is down. */
        @Volatile var unavailable: Boolean = false
    }

    val words: List<String> = javaClass.getResourceAsStream("words.txt")!!.bufferedReader()
        .readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    private val known = words.map { it.lowercase() }.toHashSet()

    /** Bodies that arrived, newest last, for a run to read. */
    val feedback = CopyOnWriteArrayList<JsonObject>()
    val pings = CopyOnWriteArrayList<JsonObject>()
    /** Who made each check call: its Authorization, else its X-Device-Id, else "anonymous". */
    val callers = CopyOnWriteArrayList<String>()

    private val deleted = CopyOnWriteArrayList<Long>()
    private val usage = HashMap<String, MutableList<Long>>()
    private val nextFeedback = AtomicLong(1)

    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext(),
        )
        createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
        start()
    }

    val baseUrl: String = "https://localhost:${server.address.port}/"

    /** Points this JVM's trust store settings at a store holding this server's certificate. */
    fun trustThisServer() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("cyretia-check-server", certificate.certificate)
        }
        val file = File.createTempFile("check-server", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (settings.unavailable) return send(ex, 503)
        when ("${ex.requestMethod} $path") {
            "POST /v1/check" -> check(ex)
            "GET /v1/config" -> send(ex, 200, settings.config)
            "POST /v1/ping" -> { pings += body(ex); send(ex, 204) }
            "POST /v1/feedback" -> {
                feedback += body(ex)
                send(ex, 200, buildJsonObject { put("id", "fb-${nextFeedback.getAndIncrement()}") })
            }
            "POST /v1/auth/google" -> signIn(ex)
            "GET /v1/me" -> me(ex, delete = false)
            "DELETE /v1/me" -> me(ex, delete = true)
            "GET $APK_PATH" -> settings.apk?.let { send(ex, 200, it.readBytes()) } ?: send(ex, 404)
            else -> send(ex, 404)
        }
    }

    private fun check(ex: HttpExchange) {
        val req = body(ex)
        val items = req["items"]?.jsonArray.orEmpty().map { it.jsonObject }
        val client = ex.requestHeaders.getFirst("X-Client")?.substringAfter('/')
        val min = settings.minVersion
        if (min != null && (client == null || older(client, min))) return send(ex, 426)
        if (items.size > settings.maxBatch) return send(ex, 413)
        val caller = ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Device-Id") ?: "anonymous"
        callers += caller
        // A session token this server did not sign, or one that expired, ends the session.
        if (caller.startsWith("Bearer ") && verify(caller.removePrefix("Bearer ")) == null) return send(ex, 401)
        val now = System.currentTimeMillis()
        val calls = synchronized(usage) { usage.getOrPut(caller) { mutableListOf() }.also { it += now }.toList() }
        val lastMinute = calls.count { it > now - 60_000 }
        val today = LocalDate.now(ZoneOffset.UTC)
        val day = calls.count { LocalDate.ofEpochDay(it / 86_400_000) == today }
        val month = calls.count { LocalDate.ofEpochDay(it / 86_400_000).withDayOfMonth(1) == today.withDayOfMonth(1) }
        val headers = ex.responseHeaders
        settings.limitMinute?.let { limit ->
            headers.add("X-RateLimit-Limit", "$limit")
            headers.add("X-RateLimit-Remaining", "${maxOf(0, limit - lastMinute)}")
            headers.add("X-RateLimit-Reset", "60")
            if (lastMinute > limit) { headers.add("Retry-After", "60"); return send(ex, 429) }
        }
        val secondsToMidnight = today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond() - now / 1000
        settings.limitMonth?.let { limit ->
            headers.add("X-RateLimit-Limit-Month", "$limit")
            headers.add("X-RateLimit-Remaining-Month", "${maxOf(0, limit - month)}")
            if (month > limit) { headers.add("X-RateLimit-Reason", "month"); return send(ex, 402) }
        }
        settings.limitDay?.let { limit ->
            headers.add("X-RateLimit-Limit-Day", "$limit")
            headers.add("X-RateLimit-Remaining-Day", "${maxOf(0, limit - day)}")
            if (day > limit) { headers.add("Retry-After", "$secondsToMidnight"); return send(ex, 402) }
        }
        val suggest = req["suggest"]?.jsonPrimitive?.booleanOrNull == true
        val results = buildJsonArray {
            for (item in items) {
                val word = item["word"]!!.jsonPrimitive.content
                val ok = word.lowercase() in known
                val near = if (ok) emptyList() else suggestionsFor(word)
                add(buildJsonObject {
                    put("id", item["id"]!!.jsonPrimitive.content)
                    put("word", word)
                    put("status", if (ok) "ok" else "error")
                    near.firstOrNull()?.let { put("candidate", it) }
                    if (suggest) put("suggestions", JsonArray(near.map { JsonPrimitive(it) }))
                })
            }
        }
        send(ex, 200, buildJsonObject {
            put("engine_version", settings.engineVersion)
            put("results", results)
            val limitDay = settings.limitDay
            val limitMonth = settings.limitMonth
            if (limitDay != null && limitMonth != null) put("rate_limit", buildJsonObject {
                put("remaining_day", maxOf(0, limitDay - day))
                put("remaining_month", maxOf(0, limitMonth - month))
                put("limit_day", limitDay)
                put("limit_month", limitMonth)
            })
        })
    }

    /** The list's words at the smallest edit distance, two at most, in list order; three at most. */
    fun suggestionsFor(word: String): List<String> {
        val w = word.lowercase()
        return words.map { it to distance(w, it.lowercase()) }
            .filter { it.second <= 2 }
            .sortedBy { it.second }
            .take(3)
            .map { it.first }
    }

    private fun signIn(ex: HttpExchange) {
        val claims = verify(body(ex)["id_token"]?.jsonPrimitive?.content) ?: return send(ex, 401)
        val email = claims["email"]?.jsonPrimitive?.content
        val id = claims["sub"]?.jsonPrimitive?.content?.hashCode()?.toLong()?.let { Math.floorMod(it, 1_000_000L) + 1 } ?: 1L
        if (id in deleted) deleted.remove(id)
        val exp = System.currentTimeMillis() / 1000 + settings.sessionSeconds
        val token = sign(buildJsonObject { put("uid", id); email?.let { put("email", it) }; put("exp", exp) })
        send(ex, 200, buildJsonObject {
            put("token", token)
            put("expires_in", settings.sessionSeconds)
            put("user", buildJsonObject { put("id", id); email?.let { put("email", it) } })
        })
    }

    private fun me(ex: HttpExchange, delete: Boolean) {
        val claims = verify(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        val id = claims?.get("uid")?.jsonPrimitive?.content?.toLong()
        if (id == null || id in deleted) return send(ex, 401)
        if (delete) { deleted += id; return send(ex, 204) }
        send(ex, 200, buildJsonObject { put("id", id) })
    }

    /** HS256 over header.payload with [Settings.signingKey]. */
    private fun sign(claims: JsonObject): String {
        val head = B64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = B64.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${mac("$head.$body")}"
    }

    /** The claims of a token signed under [Settings.signingKey] and not expired, else null. */
    private fun verify(token: String?): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (mac("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }
            .getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 }
    }

    private fun mac(data: String): String = B64.encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(settings.signingKey.toByteArray(), "HmacSHA256")) }
            .doFinal(data.toByteArray()),
    )

    private fun body(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }).jsonObject

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) =
        send(ex, code, body.toString().toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray? = null, type: String = "application/octet-stream") {
        if (bytes != null) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes == null || code == 204) -1 else bytes.size.toLong())
        if (bytes != null && code != 204) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val APK_PATH = "/apk/cyretia.apk"
        private val PASSWORD = "cyretia".toCharArray()
        private val B64 = Base64.getUrlEncoder().withoutPadding()

        private fun older(version: String, min: String): Boolean {
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = min.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d < 0
            }
            return false
        }

        /** Damerau-Levenshtein (optimal string alignment) distance. */
        private fun distance(a: String, b: String): Int {
            val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
            for (i in 1..a.length) for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
            }
            return d[a.length][b.length]
        }
    }
}
