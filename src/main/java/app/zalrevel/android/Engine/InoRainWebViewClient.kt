package app.zalrevel.android.Engine

import android.app.Activity
import android.webkit.WebViewClient

/**
 * Holds the activity and host but overrides no callbacks, so default WebViewClient behaviour
 * applies.
 */
class InoRainWebViewClient(
    private val activity: Activity,
    private val host: String
) : WebViewClient() {
}
