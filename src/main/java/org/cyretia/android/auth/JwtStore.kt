/*
 * The preferencesDataStore delegate gives one DataStore per process for this file; it must stay a
 * single top-level property, since two DataStores on one file conflict.
 */
package org.cyretia.android.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences DataStore ("oromo_auth") for the encrypted auth data. A corrupt
 * file is replaced with empty preferences instead of failing.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(
  name = "oromo_auth",
  corruptionHandler = androidx.datastore.core.handlers.ReplaceFileCorruptionHandler {
    // A corrupt file wipes the stored auth, so callers see no session instead of an exception.
    androidx.datastore.preferences.core.PreferencesFactory.createEmpty()
  },
)
