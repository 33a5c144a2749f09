/*
 * Builds every HTTP client and retrofit instance from one place. checkApi, authApi and withAuth
 * each call okHttp to get a client, then retrofit, which normalizes the base URL and adds a
 * converter backed by the one shared json instance. authInterceptor reads JwtStore on each
 * request, blocking the OkHttp thread, and on a 401 it clears only the token that request actually
 * sent.
 */
package org.cyretia.android.net

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import org.cyretia.android.auth.JwtStore

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Single network wiring point. Every retrofit client in the app is built
 * here so the timeout budget and User-Agent are stated once. Timeouts:
 * connect 5 s, read/write 25 s, whole-call 25 s.
 */
object RetrofitFactory {

    const val CONNECT_TIMEOUT_S: Long = 5
    const val CALL_TIMEOUT_S: Long = 25
    const val HTTP_UNAUTHORIZED: Int = 401

    /**
     * Wire JSON: lenient on input (unknown keys are ignored), while
     * `encodeDefaults` keeps defaulted fields present on the wire and
     * `explicitNulls=false` keeps null optional fields off it.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        // On input this also lets a missing nullable property decode as null, so absent optional
        // fields need no default value.
        explicitNulls = false
        encodeDefaults = true
    }

    /** `CyreTia-Android/<versionName> (Android SDK <sdk>)` */
    fun userAgent(versionName: String, sdkInt: Int): String =
        "CyreTia-Android/$versionName (Android SDK $sdkInt)"

    /** `X-Client` value: `android/<versionName>`. */
    fun clientHeader(versionName: String): String = "android/$versionName"

    /**
     * Base client: the timeouts plus the UA and X-Client headers on every
     * request. [deviceId] and [bearerToken] are consulted per request and
     * attach `X-Device-Id` / `Authorization` when non-null. The extra
     * [interceptors] are added after this base one (OkHttp runs
     * application interceptors in insertion order, outermost first).
     */
    fun okHttp(
        versionName: String,
        sdkInt: Int,
        interceptors: List<Interceptor> = emptyList(),
        deviceId: () -> String? = { null },
        bearerToken: () -> String? = { null },
    ): OkHttpClient {
        // Both header values are fixed when the client is built, so a new versionName needs a new
        // client.
        val ua = userAgent(versionName, sdkInt)
        val client = clientHeader(versionName)
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .writeTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
            .apply {
                // The device id and bearer token are read again for every request, so changed
                // values apply without rebuilding the client. header() replaces any header of the
                // same name, so a caller's own User-Agent or X-Client is overwritten.
                addInterceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header(USER_AGENT, ua)
                            .header(X_CLIENT, client)
                            .apply {
                                deviceId()?.let { header(X_DEVICE_ID, it) }
                                bearerToken()?.let {
                                    header(AUTHORIZATION, "Bearer $it")
                                }
                            }
                            .build(),
                    )
                }
                // These run after the base interceptor, so a header they set, such as the
                // Authorization from authInterceptor, replaces the one that bearerToken put there.
                for (i in interceptors) addInterceptor(i)
            }
            .build()
    }

    /**
     * Trims the base URL and gives it a trailing slash, which retrofit
     * requires.
     */
    fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        // A blank input fails here with IllegalArgumentException. For example, "   " trims to "",
        // while " base/v1 " becomes "base/v1/".
        require(trimmed.isNotEmpty()) { "empty base URL" }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    fun checkApi(
        baseUrl: String,
        versionName: String,
        sdkInt: Int,
        interceptors: List<Interceptor> = emptyList(),
        deviceId: () -> String? = { null },
        bearerToken: () -> String? = { null },
    ): CheckApi = retrofit(
        baseUrl,
        okHttp(versionName, sdkInt, interceptors, deviceId, bearerToken),
    ).create(CheckApi::class.java)

    /**
     * No extra interceptors and no bearer token are passed, so these requests carry only
     * User-Agent, X-Client and an optional X-Device-Id.
     */
    fun authApi(
        baseUrl: String,
        versionName: String,
        sdkInt: Int,
        deviceId: () -> String? = { null },
    ): AuthApi = retrofit(baseUrl, okHttp(versionName, sdkInt, deviceId = deviceId))
        .create(AuthApi::class.java)

    /**
     * Attaches the stored token when [JwtStore.usable] returns one, and
     * clears a token the server rejects (401) — but only while that exact
     * token is still in place ([JwtStore.clearIf]), so a late failing call
     * cannot clobber a fresher token. The response is returned either way.
     * [onUnauthorized] fires only when this call actually cleared.
     */
    fun authInterceptor(
        jwtStore: JwtStore,
        nowSec: () -> Long = { System.currentTimeMillis() / 1000 },
        onUnauthorized: () -> Unit = {},
    ): Interceptor = Interceptor { chain ->
        val stored = runBlocking { jwtStore.usable(nowSec()) }
        // With no usable token, the request goes out unchanged, and any Authorization header set
        // earlier in the chain is kept.
        val request = if (stored != null) {
            chain.request().newBuilder()
                .header(AUTHORIZATION, "Bearer ${stored.token}")
                .build()
        } else {
            chain.request()
        }
        val response = chain.proceed(request)
        // Because of the && order, clearIf runs only when a 401 answers a request that carried a
        // stored token. A 401 on a request with no token leaves the store alone and skips
        // onUnauthorized.
        if (response.code == HTTP_UNAUTHORIZED && stored != null &&
            runBlocking { jwtStore.clearIf(stored.token) }
        ) {
            onUnauthorized()
        }
        // A 401 is still passed back to the caller unchanged. The interceptor neither retries nor
        // throws.
        response
    }

    /** A client carrying the stored JWT through [authInterceptor]. */
    fun withAuth(
        baseUrl: String,
        versionName: String,
        sdkInt: Int,
        jwtStore: JwtStore,
        nowSec: () -> Long = { System.currentTimeMillis() / 1000 },
        onUnauthorized: () -> Unit = {},
    ): Retrofit = retrofit(
        baseUrl,
        okHttp(versionName, sdkInt, listOf(authInterceptor(jwtStore, nowSec, onUnauthorized))),
    )
}
