/*
 * Stand-in for androidx.credentials.CredentialManager (Credential Manager is not served here).
 * The one provider on this device is the Google account stand-in (GoogleAccountProvider): a
 * request's first Google ID option is handed to it, and any other request finds no credential.
 */
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleAccountProvider

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
                val option = request.credentialOptions.firstOrNull { it.type in GoogleAccountProvider.TYPES }
                    ?: throw NoCredentialException("No provider offers ${request.credentialOptions.map { it.type }}")
                return GetCredentialResponse(GoogleAccountProvider.answer(option))
            }
        }
    }
}
