/*
 * Chooses the locales the app's resources should use and wraps a context so it resolves resources
 * in them. The wrapper receives the locale lookup as a function, so the in-app language is read
 * again on each resource access rather than captured once.
 */
package org.cyretia.android.ui

import android.content.Context
import android.os.Build
import android.os.LocaleList
import org.cyretia.android.ui.settings.AppLanguage

/**
 * The locales the app resolves its resources in. On API 33+ these are the application
 * context's configuration locales; below that, the saved in-app language. An empty saved
 * tag means following the system, and then null is returned.
 */
internal fun appLocales(context: Context): LocaleList? {
    return if (Build.VERSION.SDK_INT >= 33) {
        context.applicationContext.resources.configuration.locales
    } else {
        // An empty tag turns into null, so the caller keeps the base resources.
        val tag = AppLanguage.saved(context).tag.takeIf { it.isNotEmpty() }
        tag?.let { LocaleList.forLanguageTags(it) }
    }
}

/**
 * This context resolving its resources in the in-app language (see [appLocales]).
 * A context that already is a [LocalizedContext] is returned as it is.
 */
fun Context.inAppLanguage(): Context {
    // Reuses an existing wrapper instead of stacking a second one around it.
    return this as? LocalizedContext
        ?: LocalizedContext(this) { appLocales(this) }
}
