/*
 * Stand-in for androidx.datastore.preferences.preferencesDataStore (the Android datastore
 * artifact is not served here): a Context property delegate over the served
 * PreferenceDataStoreFactory, with its file at filesDir/datastore/<name>.preferences_pb and one
 * DataStore per file in the process.
 */
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
): ReadOnlyProperty<Context, DataStore<Preferences>> = ReadOnlyProperty { context, _ ->
    val file = File(context.applicationContext.filesDir, "datastore/$name.preferences_pb")
    synchronized(stores) {
        stores.getOrPut(file.absolutePath) {
            PreferenceDataStoreFactory.create(
                corruptionHandler = corruptionHandler,
                scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
            ) { file }
        }
    }
}

/** The DataStore of each file, by path. */
private val stores = HashMap<String, DataStore<Preferences>>()
