/*
 * What the services tests share of their host: the app as Robolectric started it, the check server
 * stand-in on localhost (trusted by this JVM and named to the app before its first client is
 * built), the key store stand-in, and a main looper that keeps turning while a test waits for
 * work running elsewhere, as a device's main thread would.
 */
package org.cyretia.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.cyretia.stubs.keystore.AndroidKeyStoreProvider
import org.cyretia.stubs.server.CheckServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    /** Started on first use, before the app's first client is built (call it from @BeforeClass). */
    val server: CheckServer by lazy {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        CheckServer().also {
            it.trustThisServer()
            System.setProperty(BASE_URL_PROPERTY, it.baseUrl)
        }
    }
}

/** The app Robolectric started from the manifest for this test, its onCreate already run. */
val app: CyreTiaApplication get() = RuntimeEnvironment.getApplication() as CyreTiaApplication

/** Turns the main looper until [done] holds (at most 10 s). */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs [block] off the main thread while the main looper turns, for code that hops to Main. */
fun <T> onDevice(block: suspend () -> T): T {
    val run = CoroutineScope(Dispatchers.IO).async { block() }
    until { run.isCompleted }
    return runBlocking { run.await() }
}

/** The notification posted under [id], if one is showing. */
fun notice(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
