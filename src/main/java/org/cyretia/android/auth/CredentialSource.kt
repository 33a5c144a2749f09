/*
 * Declares one suspending source of a Google ID token, reported as an AuthResult.
 */
package org.cyretia.android.auth

/** Where a Google ID token comes from. */
interface CredentialSource {
    suspend fun idToken(): AuthResult
}
