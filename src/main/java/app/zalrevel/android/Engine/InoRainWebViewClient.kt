package app.zalrevel.android.Engine

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page's 404 page (WebEngine.set404Html) when the app's page, a main-frame load from
 * [host], answers 404 or cannot load, and tells the engine when a page has finished loading.
 */
class InoRainWebViewClient(
    private val activity: Activity,
    private val host: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        WebEngine(activity).pageFinished()
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (errorResponse?.statusCode == 404 && isAppPage(request)) {
            WebEngine(activity).show404Page()
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (isAppPage(request)) {
            WebEngine(activity).show404Page()
        }
    }

    /** A main-frame request to the host the app was started on. */
    private fun isAppPage(request: WebResourceRequest?): Boolean {
        if (request == null || !request.isForMainFrame) return false
        val appHost = Uri.parse(host)
        val url = request.url ?: return false
        return url.scheme == appHost.scheme && url.authority == appHost.authority
    }
}
