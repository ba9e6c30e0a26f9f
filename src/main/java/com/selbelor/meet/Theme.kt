package com.selbelor.meet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand accent, also Material's primary color. */
val LucidAccent = Color(0xFFC64BD6)
/** The same accent under the lower-case name many views import. */
@get:JvmName("lucidAccentColor")
val lucidAccent = LucidAccent

/** Magenta and cyan brand colors. */
val LucidMagenta = Color(0xFFE07BF0)
/**
 * Cyan doubles as the scheme's secondary color, so changing it also recolors Material components
 * that use secondary.
 */
val LucidCyan = Color(0xFF46C8DC)

/**
 * Dark color scheme for Android.
 *
 * Lucid Meet is dark-themed regardless of system theme; the palette
 * is fixed (no Material You dynamic color).
 */
private val LucidDark = darkColorScheme(
    primary = LucidAccent,
    onPrimary = Color.White,
    secondary = LucidCyan,
    surface = Color(0xFF0F0D14),
    background = Color(0xFF0F0D14)
)

/**
 * Material-3 theme wrapper using the fixed dark palette.
 */
@Composable
fun LucidTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is passed, so MaterialTheme.colorScheme reads these colors even in
    // system light mode.
    MaterialTheme(
        colorScheme = LucidDark,
        content = content
    )
}
