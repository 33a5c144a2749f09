@file:JvmName("ConsentStoreKt")

package org.cyretia.android.onboarding

/** The stored version when no consent is on file. */
const val NO_CONSENT = 0
