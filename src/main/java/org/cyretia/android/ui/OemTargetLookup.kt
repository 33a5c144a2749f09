package org.cyretia.android.ui

import org.cyretia.android.health.Maker
import org.cyretia.android.health.OemResolver
import org.cyretia.android.health.OemTarget

/** Resolves the battery settings target for the given device maker. */
suspend fun resolveOemTarget(activity: MainActivity, maker: Maker): OemTarget =
    OemResolver(activity).targetFor(maker)
