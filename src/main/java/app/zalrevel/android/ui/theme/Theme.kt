/*
 * Wraps content in the TV Material theme. It takes the dark or light palette from the system
 * setting unless the caller passes a value, and applies the shared typography.
 */
package app.zalrevel.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import androidx.tv.material3.lightColorScheme

@Composable
fun AndroidEngineTheme(
    isInDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only primary, secondary and tertiary are set; other color roles keep the library defaults.
    val colorScheme = if (isInDarkTheme)
        darkColorScheme(primary = Purple80, secondary = PurpleGrey80, tertiary = Pink80)
    else
        lightColorScheme(primary = Purple40, secondary = PurpleGrey40, tertiary = Pink40)

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
