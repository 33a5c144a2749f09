/*
 * Tokenizes SVG path data into a single space-separated string. One cursor walks the input, shared
 * by the separator skipper, the number reader and the main loop. A command letter resets the
 * argument count. Inside arc commands, argument slots 3 and 4 of every seven are read as single
 * characters. For example, "a3 3 0 013 3" becomes "a 3 3 0 0 1 3 3".
 */
@file:JvmName("OverlayIconsKt")

package org.cyretia.android.ui.overlay

import kotlin.jvm.internal.Ref

/**
 * Rewrites SVG path data as space-separated tokens. The flag arguments of arc
 * commands are read as single characters, so compact flags such as `013` are
 * split apart. Unparseable input is appended unchanged.
 */
fun normalizeSvgPath(d: String): String {
    val out = StringBuilder()
    // The cursor is a shared mutable index that the local functions advance.
    val i = Ref.IntRef()
    var cmd = ' '
    var argIndex = 0

    fun skipSeparators() {
        while (i.element < d.length && (d[i.element] == ' ' || d[i.element] == ',' || d[i.element] == '\n' || d[i.element] == '\t')) i.element++
    }

    fun number(): String {
        val start = i.element
        // Reads an optional sign, digits and at most one dot; for "-.8-8" the first call returns
        // "-.8" and stops at the second minus.
        if (i.element < d.length && (d[i.element] == '-' || d[i.element] == '+')) i.element++
        var dot = false
        while (i.element < d.length) {
            val c = d[i.element]
            when {
                c.isDigit() -> i.element++
                c == '.' && !dot -> { dot = true; i.element++ }
                (c == 'e' || c == 'E') && i.element + 1 < d.length -> {
                    i.element++
                    if (d[i.element] == '-' || d[i.element] == '+') i.element++
                }
                else -> return d.substring(start, i.element)
            }
        }
        return d.substring(start, i.element)
    }

    while (true) {
        skipSeparators()
        if (i.element >= d.length) break
        val c = d[i.element]
        // e and E are excluded here so that they stay part of numbers.
        if (c.isLetter() && c != 'e' && c != 'E') {
            cmd = c
            argIndex = 0
            if (out.isNotEmpty()) out.append(' ')
            out.append(c)
            i.element++
            continue
        }
        val isArc = cmd == 'a' || cmd == 'A'
        // An arc segment has seven arguments, and slots 3 and 4 are its large-arc and sweep flags.
        val slot = argIndex % 7
        val token = if (isArc && (slot == 3 || slot == 4)) d[i.element].toString().also { i.element++ } else number()
        // An empty token means no number could start here, so the rest of the input is appended
        // raw and the loop ends.
        if (token.isEmpty()) {
            out.append(d.substring(i.element))
            break
        }
        out.append(' ').append(token)
        argIndex++
    }
    return out.toString().trim()
}
