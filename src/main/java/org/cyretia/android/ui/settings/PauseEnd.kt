/*
 * Formats the end of a pause or limit window for the texts that read "until …": the time of day
 * when the end falls on the same local day as now, otherwise the date with the time. The locale is
 * the one the given context resolves its resources in, so an in-app-language context formats in
 * the in-app language.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The end [untilMs] as shown after "until", judged against [nowMs]. */
fun formatPauseEnd(context: Context, untilMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    val zone = ZoneId.systemDefault()
    val end = Instant.ofEpochMilli(untilMs).atZone(zone)
    val sameDay = end.toLocalDate() == Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val format = if (sameDay) {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    } else {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    }
    return format.withLocale(locale).format(end)
}

/**
 * The same text with this context's locale. Its own JVM name keeps it apart from the plain
 * function, which has the same JVM signature.
 */
@JvmName("formatPauseEndIn")
fun Context.formatPauseEnd(untilMs: Long, nowMs: Long): String = formatPauseEnd(this, untilMs, nowMs)
