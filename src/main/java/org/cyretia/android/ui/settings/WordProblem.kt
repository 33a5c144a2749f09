package org.cyretia.android.ui.settings

/** Problems that can be found with an entered word. */
enum class WordProblem { SPACES, NOT_A_WORD, KNOWN }
