/*
 * Holds three composable row bodies as mutable lambdas with a RowScope receiver, so the caller's
 * Row supplies the layout and the weight modifiers used inside. The first shows only a greeting.
 * The second and third each start with BrandLogo, given a vector path string and a brand color,
 * then add titles. Because the fields are vars, module code can replace a lambda, and later reads
 * get the new content.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// App bar contents shared by the welcome cards.
internal object ComposableSingletonsWelcomeCardsKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text("Welcome to Cyretia.")
    }
}
