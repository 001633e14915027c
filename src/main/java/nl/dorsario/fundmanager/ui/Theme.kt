/*
 * Wraps app content in a Material 3 theme: picks a light or dark color scheme, dynamic on Android
 * 12 and later, and makes the window draw edge to edge.
 */
package nl.dorsario.fundmanager.ui

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Dynamic schemes need API 31 (S), so older devices fall back to the fixed default light and
    // dark schemes.
    val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalView.current.context
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) darkColorScheme() else lightColorScheme()
    }

    val view = LocalView.current
    // Skipped in the layout preview, where isInEditMode is true, because the cast below assumes
    // the view's context is an Activity.
    if (!view.isInEditMode) {
        SideEffect {
            // Edge-to-edge: content draws behind the system bars.
            WindowCompat.setDecorFitsSystemWindows((view.context as Activity).window, false)
        }
    }

    MaterialTheme(colorScheme = colorScheme, typography = Typography(), content = content)
}
