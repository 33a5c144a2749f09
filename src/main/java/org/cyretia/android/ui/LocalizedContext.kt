/*
 * Wraps a context so its resources resolve in requested locales, rebuilding them only when needed.
 */
package org.cyretia.android.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * A [ContextWrapper] whose resources resolve in the locales [locales] returns. When it
 * returns null, or the base resources already use those locales, the base resources are
 * returned. The configuration is copied from the base one with only the locales changed,
 * and the resulting resources are cached until the wanted locales or the base
 * configuration change.
 */
class LocalizedContext(base: Context, private val locales: () -> LocaleList?) :
    ContextWrapper(base) {

    /**
     * The locales, base configuration snapshot and the resources built from them, or null before
     * the first build.
     */
    private var cached: Triple<LocaleList, Configuration, Resources>? = null

    override fun getResources(): Resources {
        val base = super.getResources()
        val wanted = locales() ?: return base
        // Already in the wanted locales: nothing to wrap.
        if (base.configuration.locales == wanted) return base
        // Reused only when both the wanted locales and the base configuration still match the
        // snapshot.
        cached?.let { (locales, configuration, resources) ->
            if (locales == wanted && configuration == base.configuration) return resources
        }
        // Works on a copy so the base configuration itself is never changed.
        val config = Configuration(base.configuration).apply { setLocales(wanted) }
        val createdResources = createConfigurationContext(config).resources
        // Stores a copy, so a later in-place change to the base configuration still fails the
        // equality check and forces a rebuild.
        cached = Triple(wanted, Configuration(base.configuration), createdResources)
        return createdResources
    }
}

/**
 * The composition's context wrapped so its resources resolve in the language [tag], remembered
 * until the context or the tag changes.
 */
@Composable
fun rememberLocalizedContext(tag: String): Context {
    val context = LocalContext.current
    return remember(context, tag) { LocalizedContext(context) { LocaleList.forLanguageTags(tag) } }
}
