package org.cyretia.android.ui.app

import android.content.Context
import android.content.Intent
import org.cyretia.android.ui.MainActivity

/** Builds the activity-starting intents. */
object AppIntents {
    /**
     * Intent that opens [route] in [MainActivity]. An existing instance is reused
     * and the activities above it are cleared.
     */
    fun open(context: Context, route: AppRoute): Intent =
        Intent(context, MainActivity::class.java)
            .putExtra(AppRoute.EXTRA, route.path)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
}
