/*
 * Stand-in for androidx.credentials.exceptions (Credential Manager is not served here): the
 * failures of getCredential the app tells apart.
 */
package androidx.credentials.exceptions

abstract class GetCredentialException(errorMessage: CharSequence?) : Exception(errorMessage?.toString())

/** The user dismissed the sign-in sheet. */
class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException(errorMessage)

/** No provider had a credential for the request. */
class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException(errorMessage)
