// Stand-in for androidx.tv.material3 (TV Material 3: MaterialTheme, ColorScheme, Typography),
// which the registry does not serve. Only the members the app calls, handing on to the served
// androidx.compose.material3: the theme's colours and text styles are Material 3's own.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** The colours a theme gives its content: Material 3's colour scheme. */
typealias ColorScheme = androidx.compose.material3.ColorScheme

/** The text styles a theme gives its content: Material 3's typography (bodyLarge, ...). */
typealias Typography = androidx.compose.material3.Typography

/** A dark scheme with these key colours; every other colour is Material 3's dark default. */
fun darkColorScheme(primary: Color, secondary: Color, tertiary: Color): ColorScheme =
    androidx.compose.material3.darkColorScheme(
        primary = primary,
        secondary = secondary,
        tertiary = tertiary,
    )

/** A light scheme with these key colours; every other colour is Material 3's light default. */
fun lightColorScheme(primary: Color, secondary: Color, tertiary: Color): ColorScheme =
    androidx.compose.material3.lightColorScheme(
        primary = primary,
        secondary = secondary,
        tertiary = tertiary,
    )

/** Gives [content] this colour scheme and typography. */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content,
    )
}

/** What the content of a MaterialTheme reads: the theme's colour scheme and typography. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.typography
}
