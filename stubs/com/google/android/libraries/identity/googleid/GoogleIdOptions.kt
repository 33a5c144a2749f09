/*
 * Stand-in for com.google.android.libraries.identity.googleid's request options (the Google ID
 * library is not served here): the one-tap option and the "Sign in with Google" option, each
 * carrying the server client id and nonce in its request data for the account provider.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor(requestData: Bundle) :
    CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, requestData) {

    class Builder {
        private val data = Bundle()

        fun setServerClientId(serverClientId: String): Builder =
            apply { data.putString(GoogleAccountProvider.KEY_SERVER_CLIENT_ID, serverClientId) }

        /** true offers only accounts that signed in to this app before; false offers every account. */
        fun setFilterByAuthorizedAccounts(filterByAuthorizedAccounts: Boolean): Builder =
            apply { data.putBoolean(GoogleAccountProvider.KEY_FILTER_AUTHORIZED, filterByAuthorizedAccounts) }

        fun setNonce(nonce: String?): Builder = apply { data.putString(GoogleAccountProvider.KEY_NONCE, nonce) }

        fun build(): GetGoogleIdOption = GetGoogleIdOption(Bundle(data))
    }
}

class GetSignInWithGoogleOption private constructor(requestData: Bundle) :
    CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL, requestData) {

    class Builder(serverClientId: String) {
        private val data = Bundle().apply { putString(GoogleAccountProvider.KEY_SERVER_CLIENT_ID, serverClientId) }

        fun setNonce(nonce: String?): Builder = apply { data.putString(GoogleAccountProvider.KEY_NONCE, nonce) }

        fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(Bundle(data))
    }
}
