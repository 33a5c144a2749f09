/*
 * Runs the daily remote-control pass behind a consent check. When consent is accepted, it
 * refreshes the remote config if RemoteConfig.due allows it, then asks PingCounters to send its
 * ping. It logs one line holding both outcome tags. Default arguments take the APIs from the
 * application object, so callers normally pass only a context, though explicit values can be
 * supplied.
 */
package org.cyretia.android.health

import android.content.Context
import android.os.Build

import org.cyretia.android.BuildConfig
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.ConfigApi
import org.cyretia.android.net.PingApi
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.net.RetrofitFactory
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.ui.settings.settingsPrefs

import retrofit2.Retrofit

object RemoteControl {
    private const val TAG = "OromoRemote"
    private fun log(m: String) = AppLog.i(TAG, "remote $m")

    /**
     * The whole daily remote-control pass: refresh the remote config (only when
     * due) and send the health ping. Without consent neither call is made, but
     * the outcome line is still logged.
     */
    suspend fun daily(
        context: Context,
        configApi: ConfigApi = app(context).configApi,
        pingApi: PingApi = app(context).pingApi,
        installed: String = BuildConfig.VERSION_NAME,
        sdk: Int = Build.VERSION.SDK_INT,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Consent is checked before anything else, so no network request is made when it is not
        // accepted.
        if (!ConsentStore.of(context).isAccepted()) {
            log("consent=false config=skip ping=skip")
            return
        }
        val prefs = context.settingsPrefs()
        val cfg = if (RemoteConfig.due(prefs, nowMs)) {
            RemoteConfig.refresh(configApi, prefs, installed, nowMs)
        } else "skip"
        // The ping runs after the config step whatever that step returned; its own daily marker
        // decides whether anything is sent.
        val ping = PingCounters.sendIfDue(context, pingApi, installed, sdk, nowMs)
        log("consent=true config=$cfg ping=$ping")
    }

    /** Retrofit instance over the OkHttp client built by [RetrofitFactory]. */
    fun retrofit(baseUrl: String, versionName: String, sdkInt: Int, deviceId: () -> String?): Retrofit =
        RetrofitFactory.retrofit(
            baseUrl,
            RetrofitFactory.okHttp(versionName, sdkInt, deviceId = deviceId),
        )

    /**
     * The cast throws ClassCastException if the application object is not an
     * CyreTiaApplication.
     */
    private fun app(context: Context): CyreTiaApplication =
        context.applicationContext as CyreTiaApplication
}
