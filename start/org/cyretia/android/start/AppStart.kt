/*
 * The app's start in its host here: Robolectric plays the Android device. It starts the check
 * server stand-in on this machine and points the app at it, boots the package from its manifest
 * and aapt-built resources as a device would, opens the launcher activity (and the screen it hands
 * on to, such as onboarding on a first run) and saves a PNG of what shows to target/start/.
 * Run through the README's start command; it is not a test.
 */
package org.cyretia.android.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import java.io.File
import java.security.Security
import org.cyretia.android.BASE_URL_PROPERTY
import org.cyretia.android.R
import org.cyretia.android.ui.MainActivity
import org.cyretia.stubs.keystore.AndroidKeyStoreProvider
import org.cyretia.stubs.server.CheckServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Device::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** The device: Robolectric's runner gives it the app's manifest, resources and process. */
    @RunWith(RobolectricTestRunner::class)
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS serves and reaches the local server
    class Device {
        companion object {
            private lateinit var server: CheckServer

            /** Before the app is created, so its first client already talks to the local server. */
            @BeforeClass
            @JvmStatic
            fun serve() {
                server = CheckServer()
                server.trustThisServer()
                System.setProperty(BASE_URL_PROPERTY, server.baseUrl)
                // The device's key store, where the app keeps its session key.
                Security.addProvider(AndroidKeyStoreProvider())
            }
        }

        @Test
        fun start() {
            val app = RuntimeEnvironment.getApplication()
            // As a device does at install, the manifest's install-time permissions are granted.
            shadowOf(app).grantPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.HIDE_OVERLAY_WINDOWS,
            )
            println("Started ${app.packageName} (${app.getString(R.string.app_name)}) as ${app.javaClass.name}, server ${server.baseUrl}")

            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity::class.java)
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            shadowOf(activity).nextStartedActivity?.let { next ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, next).setup().get()
            }
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
            view.advance(1_000)
            val png = File("target/start/${activity.javaClass.simpleName}.png")
            png.parentFile.mkdirs()
            png.writeBytes(view.renderPng())
            println("Opened ${activity.javaClass.name}; its screen is in ${png.path}")
            server.close()
        }
    }
}
