/*
 * Shows the onboarding film on a screen of its own, started from the ready step's Watch demo. The
 * film keeps its own state across recreation; this activity only counts its pauses, so the film
 * stops when the screen is left, and closes itself from the film's close button.
 */
package org.cyretia.android.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableIntStateOf
import org.cyretia.android.ui.CyreTiaTheme

/** Hosts [FilmPlayer]; its close button finishes the activity. */
class DemoActivity : AppCompatActivity() {
    /**
     * Raised on every onPause; FilmPlayer pauses the film on each new positive value.
     */
    private val pauses = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CyreTiaTheme {
                FilmPlayer(onClose = ::finish, pauses = pauses.intValue)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        pauses.intValue++
    }

    companion object {
        /** The intent that opens the film. */
        fun intent(context: Context): Intent = Intent(context, DemoActivity::class.java)
    }
}
