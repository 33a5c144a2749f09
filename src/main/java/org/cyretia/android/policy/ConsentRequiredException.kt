package org.cyretia.android.policy

/** Thrown by [ConsentGuard.assertAllowed] without consent. */
class ConsentRequiredException(message: String) : IllegalStateException(message)
