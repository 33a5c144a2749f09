/*
 * Builds the app's navigation graph on one remembered controller, mapping each route path to a
 * caller-supplied screen and handing that screen push or pop callbacks. Every callback checks the
 * current destination first, so a callback from a screen that is no longer on top does nothing.
 * External route requests go through openTop, which rewinds the stack to home before opening the
 * target. Each screen always sees one of two stacks: home alone, or home with one top-level route
 * above it and at most one detail above that.
 */
package org.cyretia.android.ui.app

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/** Length of the cross-fade between destinations. */
private const val FADE_MS = 150

/**
 * The typed navigation host.
 *
 * Owns the [NavController] and the NavHost: each [AppRoute] is a `composable` that delegates to a
 * screen supplied by the caller. Pushes and pops are guarded on the current destination so rapid
 * taps can't double-push or double-pop. Destinations cross-fade in and out.
 *
 * The Settings leaf routes ([SettingsDetail]) are nested inside this host so the leaf screens can
 * navigate back to the screen they were opened from.
 *
 * @param route optional route to open. When it changes, the host clears the back stack to home and
 *   opens it, then calls [onRouteHandled] so the caller can clear its pending-route signal; a null
 *   route is a no-op.
 */
@Composable
fun OromoApp(
    route: AppRoute?,
    onRouteHandled: () -> Unit,
    home: @Composable (onNavigate: (AppRoute) -> Unit, onNavigateDetail: (SettingsDetail) -> Unit) -> Unit,
    dictionary: @Composable (onBack: () -> Unit) -> Unit,
    settings: @Composable (onNavigateDetail: (SettingsDetail) -> Unit, onBack: () -> Unit) -> Unit,
    // Default no-op body for call sites that don't provide Settings leaf screens.
    settingsDetail: @Composable (detail: SettingsDetail, onBack: () -> Unit) -> Unit = { _, _ -> },
) {
    // The controller survives recomposition, so the back stack persists while this composable
    // stays in the composition.
    val nav = rememberNavController()

    // Open a requested destination whenever it arrives, then let the caller reset its signal via
    // [onRouteHandled]. null is a no-op.
    LaunchedEffect(route) {
        // The effect reruns only when route changes, so the caller must reset it through
        // onRouteHandled before the same route can open again.
        if (route != null) {
            nav.openTop(route)
            onRouteHandled()
        }
    }

    /** Navigate to [to] only if [from] is the current destination (a double-tap-safe push). */
    fun push(from: String, to: String) {
        // After the first tap navigates, the current route no longer equals from, so a second tap
        // during the fade is dropped.
        if (nav.currentDestination?.route == from) nav.navigate(to) { launchSingleTop = true }
    }

    /** Pop the current destination if it is [from] (a double-tap-safe pop). */
    fun pop(from: String) {
        if (nav.currentDestination?.route == from) nav.popBackStack()
    }

    // Enter and exit fades share FADE_MS, so the outgoing and incoming screens overlap into a
    // cross-fade.
    NavHost(
        navController = nav,
        startDestination = AppRoute.HOME.path,
        enterTransition = { fadeIn(tween(FADE_MS)) },
        exitTransition = { fadeOut(tween(FADE_MS)) },
    ) {
        composable(AppRoute.HOME.path) {
            // Requests for HOME are ignored because home is already on top, and remember keeps the
            // lambda identity stable across recompositions.
            val navigate = remember(nav) { { r: AppRoute -> if (r != AppRoute.HOME) push(AppRoute.HOME.path, r.path) } }
            // A detail opened from home sits directly above home, so its back returns to home.
            val navigateDetail = remember(nav) { { d: SettingsDetail -> push(AppRoute.HOME.path, d.path) } }
            home(navigate, navigateDetail)
        }
        composable(AppRoute.DICTIONARY.path) {
            val back = remember(nav) { { pop(AppRoute.DICTIONARY.path) } }
            dictionary(back)
        }
        composable(AppRoute.SETTINGS.path) {
            // A detail opened from Settings sits above Settings, so popping it reveals Settings
            // again.
            val navigateDetail = remember(nav) { { d: SettingsDetail -> push(AppRoute.SETTINGS.path, d.path) } }
            val back = remember(nav) { { pop(AppRoute.SETTINGS.path) } }
            settings(navigateDetail, back)
        }
        // Each leaf destination gets its own back-stack entry; Back pops only that destination.
        SettingsDetail.entries.forEach { detail ->
            composable(detail.path) {
                val back = remember(nav, detail) { { pop(detail.path) } }
                settingsDetail(detail, back)
            }
        }
    }
}

/** Open a top-level route from root: clear the back stack to home, then push a non-home route. */
fun NavController.openTop(route: AppRoute) {
    // Keeps the start destination and removes everything above it, so HOME, SETTINGS, then a
    // detail becomes HOME alone.
    popBackStack(graph.findStartDestination().id, inclusive = false)
    // For DICTIONARY, this yields HOME then DICTIONARY. For HOME, the stack stays cleared.
    if (route != AppRoute.HOME) navigate(route.path) { launchSingleTop = true }
}
