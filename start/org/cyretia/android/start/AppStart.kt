/*
 * The app's start in its host here: Robolectric plays the Android device. It boots the package
 * from its manifest and aapt-built resources, as a device would, and reports what started.
 * Run through the README's start command; it is not a test.
 */
package org.cyretia.android.start

import org.cyretia.android.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
    class Device {
        @Test
        fun start() {
            val app = RuntimeEnvironment.getApplication()
            println("Started ${app.packageName} (${app.getString(R.string.app_name)}) as ${app.javaClass.name}")
        }
    }
}
