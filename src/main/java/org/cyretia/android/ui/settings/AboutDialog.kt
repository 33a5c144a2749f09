package org.cyretia.android.ui.settings

/** The dialogs the About section of Settings can open. */
internal enum class AboutDialog { LICENCES, WITHDRAW }
