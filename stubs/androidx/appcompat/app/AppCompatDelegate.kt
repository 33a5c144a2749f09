/*
 * Stand-in for androidx.appcompat.app.AppCompatDelegate (appcompat is not served here): the
 * per-app locales only. setApplicationLocales keeps the list for the process, records it in
 * appcompat's locales record file in the app's files dir (as appcompat's autoStoreLocales does),
 * applies it to the application's Configuration (as the platform does for per-app locales) and
 * recreates the running AppCompatActivity instances, which apply it to their own Configuration
 * when they attach. The record is read back on first use in a process; the empty list means the
 * system's locales.
 */
package androidx.appcompat.app

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.core.os.LocaleListCompat
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

class AppCompatDelegate private constructor() {
    companion object {
        private const val RECORD_FILE =
            "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"

        /** The application the locales below were read for; a new one reads the record again. */
        private var loadedFor: Application? = null
        private var locales: LocaleListCompat = LocaleListCompat.getEmptyLocaleList()
        private val running: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

        @JvmStatic
        fun getApplicationLocales(): LocaleListCompat = load(ActivityThread.currentApplication())

        @JvmStatic
        fun setApplicationLocales(locales: LocaleListCompat) {
            val app = ActivityThread.currentApplication()
            if (load(app) == locales) return
            this.locales = locales
            record(app, locales)
            applyTo(app.resources, locales)
            // Recreated after the current event, as the system relaunches them on a device.
            val main = Handler(Looper.getMainLooper())
            running.toList().forEach { activity ->
                main.post { if (!activity.isFinishing && !activity.isDestroyed) activity.recreate() }
            }
        }

        /** Called from attachBaseContext: the activity's resources take the app's locales. */
        internal fun attach(activity: AppCompatActivity) {
            val list = load(ActivityThread.currentApplication())
            running.add(activity)
            if (!list.isEmpty) {
                activity.applyOverrideConfiguration(Configuration().apply { setLocales(list.unwrap()) })
            }
        }

        private fun load(app: Application): LocaleListCompat {
            if (loadedFor !== app) {
                loadedFor = app
                val tags = runCatching {
                    Regex("""application_locales="([^"]*)"""")
                        .find(File(app.filesDir, RECORD_FILE).readText())?.groupValues?.get(1)
                }.getOrNull()
                locales = LocaleListCompat.forLanguageTags(tags)
                if (!locales.isEmpty) applyTo(app.resources, locales)
            }
            return locales
        }

        private fun record(app: Application, list: LocaleListCompat) {
            val file = File(app.filesDir, RECORD_FILE)
            if (list.isEmpty) {
                file.delete()
            } else {
                file.writeText(
                    "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n" +
                        "<locales application_locales=\"${list.toLanguageTags()}\" />\n",
                )
            }
        }

        @Suppress("DEPRECATION")
        private fun applyTo(resources: Resources, list: LocaleListCompat) {
            val config = Configuration(resources.configuration)
            config.setLocales(
                if (list.isEmpty) Resources.getSystem().configuration.locales else list.unwrap(),
            )
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}
