/*
 * Defines the app's brand colors and wraps content in a Material 3 theme built from them.
 */
package com.ns.tally.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * NsBlue fills the primary, secondary and onSecondaryContainer slots.
 */
val NsBlue = Color(0xFF275DFF)

val NsInk = Color(0xFF142344)

val NsMuted = Color(0xFF52627A)

val NsIce = Color(0xFFF5F8FF)

/**
 * NsIncome and NsExpense are not mapped into the color scheme below.
 */
val NsIncome = Color(0xFF157A6E)

val NsExpense = Color(0xFFAD4D3D)

@Composable
fun NsTheme(content: @Composable () -> Unit) {
    // Only a light scheme is supplied, so the theme does not switch with system dark mode.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = NsBlue,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFE8EEFF),
            onPrimaryContainer = NsInk,
            secondary = NsBlue,
            secondaryContainer = Color(0xFFE8EEFF),
            onSecondaryContainer = NsBlue,
            background = NsIce,
            onBackground = NsInk,
            surface = Color.White,
            onSurface = NsInk,
            outline = Color(0xFF73809A),
            surfaceVariant = Color(0xFFEAF0FF),
            onSurfaceVariant = NsMuted,
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color(0xFFEAF0FF),
            surfaceContainerLow = NsIce,
            surfaceContainerLowest = Color.White,
        ),
        content = content,
    )
}
