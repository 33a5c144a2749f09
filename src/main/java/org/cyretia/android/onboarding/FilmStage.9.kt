/*
 * Draws two onboarding visuals in Compose: an app icon scaled from one size value, and a
 * brand-blue rounded square drawn over the logo spot while the film time is between 64.8 and about
 * 66.2. The iris layer reads the time from FilmState and finds the logo centre through Spots.
 * Film.iris then supplies the square's centre, size, corner fraction and alpha, or nothing.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import org.cyretia.android.ui.theme.BrandMark
import org.cyretia.android.ui.theme.lightColors

@Composable
fun AppIcon(size: Float) {
    val c = lightColors
    // Rounded brand plate with the mark centred; corner radius and mark scale with size.
    Box(
        Modifier
            .size(size.dp)
            .background(c.brand, RoundedCornerShape((10.5f * size / 48f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = BrandMark.of(c.onBrand, c.brandGold),
            contentDescription = null,
            modifier = Modifier.size((0.72f * size).dp),
        )
    }
}

// Brand-coloured iris drawn over the logo spot for a short stretch of the film.
@Composable
private fun IrisLayer(film: FilmState, spots: Spots) {
    val blue = lightColors.brand
    // The flag changes only when t crosses a window edge.
    val irisFadeActive by remember {
        derivedStateOf { film.t >= 64.8f && film.t < 66.200005f }
    }
    Canvas(
        Modifier
            .zIndex(40f)
            .fillMaxSize()
            .graphicsLayer(),
    ) {
        if (!irisFadeActive) return@Canvas
        val t = film.t
        if (t < 64.8f || t >= 66.200005f) return@Canvas
        val target =
            spots.onStage(Spot.LOGO, t, spots.geometry)?.center ?: Offset(195f, 224f)
        val iris = Film.iris(t, target, spots.geometry) ?: return@Canvas
        // Iris values are in dp; scaling by density about the origin turns them into pixels, e.g.
        // x 195 becomes 585 px at density 3.
        withTransform({ scale(density, density, pivot = Offset.Zero) }) {
            // Half the side moves topLeft so the square is centred on iris.center; corner is a
            // fraction of the side.
            val r = iris.size / 2f
            drawRoundRect(
                color = blue, topLeft = iris.center - Offset(r, r),
                size = Size(iris.size, iris.size),
                cornerRadius = CornerRadius(iris.size * iris.corner, iris.size * iris.corner),
                alpha = iris.alpha,
            )
        }
    }
}
