/*
 * Exports and imports the personal dictionary through content URIs and returns a localized status
 * line instead of throwing. Export encodes every word with DictFile. Import decodes a file, merges
 * it with the IMPORT source and counts new words by how much the dictionary grew. Any exception is
 * logged and replaced with a generic failure string.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import android.net.Uri
import org.cyretia.android.R
import org.cyretia.android.log.AppLog
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.WordSource

private const val TAG = "OromoSettings"

/** Writes [dict] to [uri] through [DictFile], returning a status line. */
fun exportTo(context: Context, uri: Uri, dict: PersonalDict): String {
    val words = dict.all()
    return try {
        // Mode "wt" truncates the target, so a shorter export leaves no old bytes behind. A null
        // stream makes requireNotNull throw into the catch.
        context.contentResolver.openOutputStream(uri, "wt")
            .use { requireNotNull(it).write(DictFile.encode(words).toByteArray()) }
        context.resources.getQuantityString(R.plurals.settings_export_done, words.size, words.size)
    } catch (e: Exception) {
        // Log the cause, show a generic message.
        AppLog.w(TAG, "dictionary export failed", e)
        context.getString(R.string.settings_export_failed)
    }
}

/**
 * Merges the words in the file at [uri] into [dict], returning a status line
 * with how many were new.
 */
fun importFrom(context: Context, uri: Uri, dict: PersonalDict): String = try {
    // String(bytes) decodes UTF-8, matching toByteArray in export.
    val text = context.contentResolver.openInputStream(uri).use { s ->
        String(requireNotNull(s).readBytes())
    }
    val before = dict.all().size
    dict.addAll(DictFile.decode(text), source = WordSource.IMPORT)
    // Counts growth of all(): 40 words before and 45 after gives 5, and 0 selects the "nothing"
    // message.
    val added = dict.all().size - before
    AppLog.i(TAG, "dictionary import added=$added")
    if (added == 0) context.getString(R.string.settings_import_nothing)
    else context.resources.getQuantityString(R.plurals.settings_import_done, added, added)
} catch (e: Exception) {
    AppLog.w(TAG, "dictionary import failed", e)
    context.getString(R.string.settings_import_failed)
}
