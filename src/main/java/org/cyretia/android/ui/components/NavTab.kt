package org.cyretia.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation tab: a label and its icon. */
data class NavTab(
    val label: String,
    val icon: ImageVector,
)
