/*
 * Holds one composable row body as a mutable lambda with a RowScope receiver, so the caller's
 * Row supplies the layout. It shows only a greeting. Because the field is a var, module code can
 * replace the lambda, and later reads get the new content.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// App bar contents shared by the welcome cards.
internal object WelcomeAppBar {
    internal var greeting: @Composable RowScope.() -> Unit = {
        Text("Welcome to Cyretia.")
    }
}
