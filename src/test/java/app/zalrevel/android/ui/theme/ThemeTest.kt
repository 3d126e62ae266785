/*
 * Composes AndroidEngineTheme in a Robolectric activity, records the primary colour and bodyLarge
 * style that its content reads from MaterialTheme, and compares them for dark and light themes.
 */
package app.zalrevel.android.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.tv.material3.MaterialTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Issue 9: what content composed inside AndroidEngineTheme sees. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /** The primary colour and body text style seen by content composed in the theme. */
    private fun seenInside(dark: Boolean): Pair<Color?, TextStyle?> {
        // These stay null if the content never composes, so the assertion fails instead of
        // throwing.
        var primary: Color? = null
        var body: TextStyle? = null
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            AndroidEngineTheme(isInDarkTheme = dark) {
                primary = MaterialTheme.colorScheme.primary
                body = MaterialTheme.typography.bodyLarge
            }
        }
        // Runs queued main-thread work so the composition has filled both values before they are
        // read.
        ShadowLooper.idleMainLooper()
        // Each call tears its activity down, so the dark and light runs never share one.
        controller.pause().stop().destroy()
        return primary to body
    }

    @Test
    fun contentSeesTheDarkOrLightPrimaryAndTheAppsBodyStyle() {
        // Only the primary colour should follow the dark flag; both runs expect the same body
        // style.
        assertEquals(Purple80 to Typography.bodyLarge, seenInside(dark = true))
        assertEquals(Purple40 to Typography.bodyLarge, seenInside(dark = false))
    }
}
