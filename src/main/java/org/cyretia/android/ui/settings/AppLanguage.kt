/*
 * Keeps the app's menu language in two places that can drift apart: a string in the settings
 * preferences and the locales AndroidX applies. saved reads the preference and seeds it once from
 * AndroidX's on-disk record. apply writes both places, and syncSaved copies the live locale back
 * into the preference when the two differ. choiceFor decides what to record before apply is
 * called.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.io.File

/**
 * The language the app's menus are shown in.
 *
 * [SYSTEM] follows the phone's language and is the answer whenever no other
 * choice is recorded.
 */
internal enum class AppLanguage(val tag: String) {
    SYSTEM(""),
    ENGLISH("en"),
    OROMO("om");

    companion object {
        /** Settings key under which the chosen language tag is stored. */
        const val PREF_KEY = "app.language"

        /** AndroidX's own record of the per-app locales, inside the app's files dir. */
        private const val APPCOMPAT_LOCALES_FILE =
            "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"

        /**
         * Maps a locale list to a language by the first locale's language code;
         * an empty list or an unknown language gives [SYSTEM].
         */
        fun of(locales: LocaleListCompat): AppLanguage {
            if (locales.isEmpty) return SYSTEM
            // Only the language part is compared, so a locale of om-ET gives OROMO and fr gives
            // SYSTEM.
            return AppLanguage.entries.firstOrNull { it.tag == locales[0]?.language } ?: SYSTEM
        }

        /** What the app's locales say its language is right now. */
        fun current(): AppLanguage = of(AppCompatDelegate.getApplicationLocales())

        /**
         * The language the user chose, as stored in the settings. Unknown or
         * missing tags give [SYSTEM].
         */
        fun saved(context: Context): AppLanguage {
            val prefs = context.settingsPrefs()
            // First read: seed the setting from the record AndroidX keeps, so a
            // language chosen before the setting existed is kept.
            if (!prefs.contains(PREF_KEY)) {
                // Whatever the record yields is stored, even when it matches no language, so later
                // reads find the key present and never read the file again.
                prefs.edit().putString(PREF_KEY, appCompatRecord(context)).apply()
            }
            val tag = prefs.getString(PREF_KEY, "").orEmpty()
            return AppLanguage.entries.firstOrNull { it.tag == tag } ?: SYSTEM
        }

        /**
         * The language code of the first locale in AndroidX's locale record, or
         * an empty string when the record is missing, unreadable or empty.
         */
        private fun appCompatRecord(context: Context): String =
            runCatching {
                // Takes the quoted value of application_locales, then its first comma-separated
                // tag, then that tag's language part, so application_locales="om-ET,en" gives om;
                // any failure to read or match ends as an empty result.
                File(
                    context.filesDir,
                    APPCOMPAT_LOCALES_FILE,
                )
                    .readText()
                    .let { Regex("""application_locales="([^"]*)"""").find(it)?.groupValues?.get(1) }
                    ?.substringBefore(',')
                    ?.substringBefore('-')
                    .orEmpty()
            }.getOrDefault("")

        /**
         * The choice to record for [target]: picking the phone's own language is
         * recorded as [SYSTEM], so the menus keep following the phone.
         */
        fun choiceFor(target: AppLanguage, phoneLanguage: String?): AppLanguage =
            if (target == SYSTEM || target.tag != phoneLanguage) target else SYSTEM

        /** Applies the choice and records it. */
        fun apply(context: Context, language: AppLanguage) {
            // Writing the preference first means saved already returns the new choice when
            // setApplicationLocales recreates running activities.
            context.settingsPrefs().edit().putString(PREF_KEY, language.tag).apply()
            // SYSTEM maps to the empty locale list, which makes the app follow the system language
            // again.
            AppCompatDelegate.setApplicationLocales(
                if (language == SYSTEM) LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(language.tag),
            )
        }

        /**
         * Records the language currently in effect when it differs from the
         * saved one, bringing the setting back in line with the app's locales.
         */
        fun syncSaved(context: Context) {
            val live = current()
            // Calling saved here may itself seed the preference from AndroidX's record before the
            // comparison.
            if (saved(context) == live) return
            context.settingsPrefs().edit().putString(PREF_KEY, live.tag).apply()
        }
    }
}
