/*
 * Builds a Material 3 dark colour scheme from the Geometric palette and wraps content in
 * MaterialTheme with it and the app Typography. It also paints the system status and navigation
 * bars to match, in a side effect that runs only after composition succeeds.
 */
package com.dorromex.wm.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ─── Colour scheme ────────────────────────────────────────────────────────────
private val DarkColorScheme = darkColorScheme(
    primary              = GeometricBlue,
    onPrimary            = GeometricBackground,
    primaryContainer     = GeometricBlueDark,
    onPrimaryContainer   = GeometricTextPrimary,

    secondary            = GeometricAmber,
    onSecondary          = GeometricBackground,

    tertiary             = GeometricGreen,

    background           = GeometricBackground,
    onBackground         = GeometricTextPrimary,
    surface              = GeometricSurface,
    onSurface            = GeometricTextPrimary,

    surfaceVariant       = GeometricSurfaceElevated,
    onSurfaceVariant     = GeometricTextSecondary,

    error                = GeometricCoral,
    onError              = GeometricTextPrimary,

    outline              = GeometricBorder,
)

// ─── Theme composable ─────────────────────────────────────────────────────────

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in layout previews, where the view has no real window to style.
    if (!view.isInEditMode) {
        // SideEffect reruns after every successful recomposition, reapplying the same fixed
        // colours.
        SideEffect {
            // Status/navigation bar colours and dark bar icons
            val window = (view.context as? Activity)?.window
            // If the view's context is not itself an Activity, the safe cast yields null and the
            // bars are left untouched.
            if (window != null) {
                window.statusBarColor     = GeometricBackground.toArgb()
                window.navigationBarColor = GeometricSurfaceElevated.toArgb()
                WindowCompat.getInsetsController(window, view).apply {
                    // False means the bar icons are drawn light, so they stay visible on the dark
                    // bar colours set above.
                    isAppearanceLightStatusBars     = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    // Typography sets only bodyLarge; every other text style keeps the Material 3 default.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = Typography,
        content     = content
    )
}
