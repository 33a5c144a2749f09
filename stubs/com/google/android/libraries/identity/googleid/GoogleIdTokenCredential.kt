/*
 * Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (the Google
 * ID library is not served here): the account's id (its email) and the ID token, read from the
 * data of the custom credential the account provider returns.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CustomCredential

class GoogleIdTokenCredential(val id: String, val idToken: String) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, dataOf(id, idToken)) {

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"

        private const val KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        internal fun dataOf(id: String, idToken: String): Bundle =
            Bundle().apply {
                putString(KEY_ID, id)
                putString(KEY_ID_TOKEN, idToken)
            }

        /** Reads the credential from a custom credential's data; throws when it is not there. */
        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val id = data.getString(KEY_ID)
            val idToken = data.getString(KEY_ID_TOKEN)
            require(id != null && idToken != null) { "not a Google ID token credential" }
            return GoogleIdTokenCredential(id, idToken)
        }
    }
}
