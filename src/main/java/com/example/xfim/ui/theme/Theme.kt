/*
 * Builds a light and a dark Material 3 colour scheme, and XfimTheme picks one by its flag. Only
 * primary, secondary and tertiary are set, so every other colour role keeps the Material defaults.
 */
package com.example.xfim.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFFB71C1C),
    secondary = Color(0xFF5D4037),
    tertiary = Color(0xFFC62828)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFEF9A9A),
    secondary = Color(0xFFBCAAA4),
    tertiary = Color(0xFFFFB74D)
)

/** Material 3 theme of the app; darkTheme comes from the dark-theme setting. */
@Composable
fun XfimTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
