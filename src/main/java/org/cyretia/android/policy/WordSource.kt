package org.cyretia.android.policy

/** Where a user-added word entered the user's spelling data. */
enum class WordSource(val wire: Char) { TYPED('t'), DRAWER('d'), IMPORT('i') }
