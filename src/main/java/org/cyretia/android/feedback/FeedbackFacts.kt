/*
 * Holds the app and device facts that feedbackItem copies into a body. current gathers these from
 * the running platform and adds the service, language, log and crash lines that the caller passes
 * in.
 */
package org.cyretia.android.feedback

import android.os.Build
import org.cyretia.android.BuildConfig
import org.cyretia.android.net.RemoteConfig

/** The app/device facts joined into a feedback body. */
data class FeedbackFacts(
    val appVersion: String,
    val build: String,
    val android: String,
    val sdk: Int,
    val device: String,
    /** A wire word — see [serviceWord]. */
    val service: String,
    val language: String,
    /** The persisted debug log, oldest first (wire format). */
    val log: List<String>,
    /** The last-crash lines, or empty (wire format). */
    val crash: List<String>,
) {
    companion object {
        fun current(service: String, language: String, log: List<String>, crash: List<String>): FeedbackFacts {
            // When RemoteConfig.core returns null, the version name is used unchanged;
            // otherwise its parts are joined with dots.
            val core = RemoteConfig.core(BuildConfig.VERSION_NAME)
            return FeedbackFacts(
                appVersion = core?.joinToString(".") ?: BuildConfig.VERSION_NAME,
                build = BuildConfig.BUILD_HASH,
                android = Build.VERSION.RELEASE ?: "",
                sdk = Build.VERSION.SDK_INT,
                device = deviceName(Build.MANUFACTURER, Build.MODEL),
                service = service,
                language = language,
                log = log,
                crash = crash,
            )
        }

        /** "Pixel 8" for model "Pixel 8"; manufacturer prefixed only when the
         * model doesn't already start with it ("Xiaomi Redmi Note 12"), never
         * doubled ("Samsung Samsung SM-G998"). */
        fun deviceName(manufacturer: String?, model: String?): String {
            val maker = manufacturer.orEmpty().trim()
            val m = model.orEmpty().trim()
            // The model alone is returned when the maker is blank or the model already starts with
            // it, ignoring case; a blank model with maker "Xiaomi" yields "Xiaomi" after trimming.
            return if (maker.isEmpty() || m.startsWith(maker, ignoreCase = true)) m
            else "$maker $m".trim()
        }
    }
}
