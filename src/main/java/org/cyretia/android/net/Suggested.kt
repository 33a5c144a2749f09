package org.cyretia.android.net

/** `suggested` — alternatives per word, plus an optional failure message. */
data class Suggested(
    val alternatives: Map<String, List<String>>,
    val failure: String? = null,
)
