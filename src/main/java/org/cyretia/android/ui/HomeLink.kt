package org.cyretia.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A secondary link on the home screen: a title, optional supporting text, an icon and its action. */
class HomeLink(val title: String, val supporting: String?, val icon: ImageVector, val onClick: () -> Unit)
