package org.cyretia.android.policy

/** Where and when a user word was added. */
data class WordInfo(val source: WordSource, val addedAtMs: Long)
