/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat is not served here): a
 * ComponentActivity whose resources follow the app locales that AppCompatDelegate keeps.
 */
package androidx.appcompat.app

import android.content.Context
import androidx.activity.ComponentActivity

open class AppCompatActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        AppCompatDelegate.attach(this)
    }
}
