/*
 * Holds three composable row bodies as mutable lambdas with a RowScope receiver, so the caller's
 * Row supplies the layout and the weight modifiers used inside. The first shows only a greeting.
 * The second and third each start with BrandLogo, given a vector path string and a brand color,
 * then add titles. Because the fields are vars, module code can replace a lambda, and later reads
 * get the new content.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// App bar contents shared by the welcome cards.
internal object ComposableSingletonsWelcomeCardsKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text("Welcome to Cyretia.")
    }

    /**
     * The weighted column takes all row width left after the logo and button, pushing the button
     * to the row's end.
     */
    internal var lambda_2: @Composable RowScope.() -> Unit = {
        BrandLogo("M13.3 24v-8.3h2.8l.4-3.3h-3.2v-2.1c0-.9.3-1.6 1.6-1.6h1.7V5.8c-.3 0-1.3-.1-2.5-.1-2.5 0-4.2 1.5-4.2 4.3v2.4H7.1v3.3h2.8V24z", facebookBlue)
        Column(
            Modifier.weight(1.0f),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // The title's 20 sp line height plus the subtitle's 14 sp gives 34, matching the 34 dp
            // button at default font scale.
            Text(
                "Create post",
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Text(
                "Facebook · Caalaa · Public",
                color = muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
            )
        }
        Box(
            Modifier.size(52.dp, 34.dp).clip(CircleShape).background(postBlue),
            contentAlignment = Alignment.Center,
        ) {
            // Clipping the 52 by 34 dp box to CircleShape gives a pill with 17 dp end radii, and
            // the 18 dp glyph sits centered in it.
            PaperPlane(Color.White, 18.dp)
        }
    }

    /**
     * Only a logo and a weighted title, so the title fills whatever width the logo leaves.
     */
    internal var lambda_3: @Composable RowScope.() -> Unit = {
        BrandLogo("M5.4 11.8l11.6-4.5c.5-.2 1 .1.8.9l-2 9.3c-.1.6-.5.8-1 .5l-3-2.2-1.4 1.4c-.2.2-.3.3-.6.3l.2-3.1 5.6-5c.2-.2 0-.3-.4-.1l-6.9 4.3-3-.9c-.6-.2-.7-.6.1-.9z", telegramBlue)
        Text(
            "Telegram",
            Modifier.weight(1.0f),
            color = ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
