/*
 * Tests MainActivity with its WebView and the page's "Android" bridge: loading the home page, deep
 * links, the back key, lifecycle effects, error and offline pages, starting after boot, HTTP
 * helpers, device facts, screen helpers and keyboard detection. RecordingWebView shadows WebView
 * and stores every evaluated script and loaded URL in companion lists that all instances share.
 * Each test instance clears those lists and the debugging flag when it is built. Each test also
 * owns a loopback HttpServer on a cached pool and a hold latch for replies kept waiting. Tests
 * start a Host and read the page's callbacks back out of the script list. tearDown releases held
 * replies, stops the server and pool, closes any host still open and sets MainActivity.reload back
 * to true.
 */
package app.zalrevel.android.Engine

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.*
import android.content.*
import android.graphics.drawable.*
import android.net.*
import android.os.*
import android.provider.Settings
import android.util.Base64
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.webkit.*
import android.widget.*
import androidx.test.core.app.ApplicationProvider
import app.zalrevel.android.Host
import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.*
import java.time.Duration
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Keeps every script and URL sent to the page; ShadowWebView keeps the last only. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    // Records first and then delegates, so ShadowWebView's last-script and last-URL records still
    // work.
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) =
        super.evaluateJavascript(script.also { scripts.add(it) }, callback)

    @Implementation
    override fun loadUrl(url: String) = super.loadUrl(url.also { urls.add(it) })

    // The companion's state outlives each test, so the test class clears it when each instance is
    // constructed.
    companion object {
        val scripts = mutableListOf<String>()
        val urls = mutableListOf<String>()
        /** What the app last asked of WebView.setWebContentsDebuggingEnabled. */
        var debugging: Boolean? = null

        // JvmStatic with an explicit methodName lets Robolectric route WebView's static debugging
        // switch here.
        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordWebContentsDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/** Issues 3 and 2 (start): MainActivity, its page and the page's "Android" bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebEngineTest {
    /**
     * Null once a test has ended the activity itself, so tearDown does not close it twice.
     */
    private var host: Host? = null
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default_host string is the URL the activity loads as its home page.
     */
    private val home get() = app.getString(R.string.default_host)
    /**
     * JUnit builds a new instance per test, so these clears run before every test.
     */
    private val scripts = RecordingWebView.scripts.apply { clear() }
    private val urls = RecordingWebView.urls.apply { clear() }
    init { RecordingWebView.debugging = null }
    /**
     * Serving on a cached pool lets the held /slow reply block one thread while other requests are
     * still answered.
     */
    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { executor = pool; start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The /slow handler waits on this for up to 5 s. tearDown releases it first, so the server can
     * stop.
     */
    private val hold = CountDownLatch(1)

    private fun start(link: String? = null) = Host(link).also { host = it }
    /**
     * For example, call("loadContent", "\"42\"") gives window.loadContent &&
     * window.loadContent("42");.
     */
    private fun call(name: String, args: String = "") = "window.$name && window.$name($args);"
    /**
     * The trailing space after the name keeps calls("setRequestResult") from also matching
     * setRequestResultSplitted.
     */
    private fun calls(name: String) = scripts.filter { it.startsWith("window.$name ") }

    /** Host.close()'s rest, once a test ended the activity. */
    private fun release(ended: Host) {
        // Does the parts of Host.close that still apply after the activity was destroyed, and
        // clears host so tearDown skips it.
        ended.service.destroy()
        ended.tvProvider.shutdown()
        host = null
    }

    @After
    fun tearDown() {
        // Released before the server stops, so a held handler returns instead of waiting out its 5
        // s.
        hold.countDown()
        server.stop(0)
        pool.shutdownNow()
        host?.close()
        // Restored to true for the next test, since the flag is shared.
        MainActivity.reload = true
    }

    private fun serve(path: String, code: Int = 200, body: (HttpExchange) -> ByteArray) = server.createContext(path) {
        val bytes = body(it)
        it.sendResponseHeaders(code, bytes.size.toLong())
        it.responseBody.use { out -> out.write(bytes) }
    }

    /** Arguments of the page's `window.<fn>(url, ...)` calls, parsed as its script would. */
    private fun results(url: String, count: Int = 1, fn: String = "setRequestResult"): List<JSONArray> {
        // Polls for up to 10 s and returns whatever it found at the deadline, which can be too
        // few. In that case single() or the callers' checks fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            // For example, window.setRequestResult && window.setRequestResult("u", "200", "x"); is
            // cut to "u", "200", "x" and wrapped in brackets into a JSON array.
            val found = calls(fn).map { JSONArray("[" + it.substringAfter("&& ").substringAfter("(").removeSuffix(");") + "]") }
                .filter { it.getString(0) == url }
            if (found.size >= count || System.currentTimeMillis() > deadline) return found
            Thread.sleep(10)
        }
    }

    /**
     * The second and third arguments are the status code and the body.
     */
    private fun result(url: String) = results(url).single().let { it.getString(1) to it.getString(2) }
    /**
     * A failed request is reported as code "500" with a body that starts "Error: ".
     */
    private fun failed(url: String) = result(url).let { it.first == "500" && it.second.startsWith("Error: ") }
    private fun decoded(url: String) = Base64.decode(result(url).second, Base64.DEFAULT)

    @Test
    fun startsThePage() {
        val h = start()
        val a = h.activity
        // Two entries, because return mode reloads the home page when the activity resumes.
        assertEquals(listOf(home, home), urls) // onCreate, then onResume (return mode)
        assertTrue(h.webView.settings.javaScriptEnabled)
        // The page's client is the app's own InoRainWebViewClient.
        assertTrue(h.shadowWebView.webViewClient is InoRainWebViewClient)
        assertSame(a.multiviewManager, h.bridge.multiviewManager)
        assertNotNull(a.billingManager)
        assertNotNull(a.amazonBillingManager)
        assertEquals(false, RecordingWebView.debugging) // not a debuggable build
    }

    @Test
    fun deepLinks() {
        val h = start("myapp://content/42")
        // The id after "content/" goes to the page JSON-quoted.
        assertEquals(listOf(call("loadContent", "\"42\"")), calls("loadContent"))
        // Once more when the page has loaded.
        h.shadowWebView.webViewClient.onPageFinished(h.webView, home)
        h.shadowWebView.webViewClient.onPageFinished(h.webView, home)
        assertEquals(2, calls("loadContent").size)
        scripts.clear()
        // "content/7" sends "7", "other/8" sends nothing, and "content" with no id sends an empty
        // string.
        for (link in listOf("myapp://content/7", "myapp://other/8", "myapp://content")) {
            h.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        assertEquals(listOf(call("loadContent", "\"7\""), call("loadContent", "\"\"")), calls("loadContent"))
    }

    @Test
    fun backKey() {
        val h = start()
        // A full down and up sends one backPressed and leaves the page to decide. The activity
        // keeps running.
        h.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        h.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf(call("backPressed")), calls("backPressed"))
        assertFalse(h.activity.isFinishing)
    }

    @Test
    fun pauseAndResume() {
        val h = start()
        val overlay = h.activity.findViewById<View>(R.id.multiview_overlay)
        // Pausing hides the multiview overlay. Resuming in return mode loads home again, and with
        // return mode off it loads nothing.
        h.bridge.multiviewEnter()
        assertEquals(View.VISIBLE, overlay.visibility)
        urls.clear()
        h.controller.pause()
        assertEquals(View.GONE, overlay.visibility)
        h.controller.resume()
        assertEquals(listOf(home), urls)
        h.bridge.setReturnMode(false)
        h.controller.pause().resume()
        assertEquals(listOf(home), urls)
    }

    @Test
    fun wakeLockHeldOnlyWhileStarted() {
        val h = start()
        // The wake lock is held after start, released by stop and taken again on restart and
        // resume.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        h.controller.pause().stop()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        h.controller.restart().resume()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun strictBackgroundExit() {
        val h = start()
        // With strict background exit on, stopping finishes the activity. The test then destroys
        // it and releases the rest by hand.
        h.bridge.enableStrictBackgroundExit()
        assertTrue(h.bridge.isStrictBackgroundExitEnabled())
        h.controller.pause().stop()
        assertTrue(h.activity.isFinishing)
        h.controller.destroy()
        release(h)
    }

    @Test
    fun destroy() {
        val first = start()
        val shadow = first.shadowWebView
        // Closing clears the shared webView, removes the "Android" interface and closes the player
        // bridge gate.
        first.close()
        host = null
        assertNull(WebEngine.webView)
        assertNull(shadow.getJavascriptInterface("Android"))
        assertFalse(first.activity.playerBridgeGate.isOpen)
    }

    @Test
    fun reloadExitRestart() {
        val first = start()
        urls.clear()
        first.bridge.reload()
        assertEquals(listOf(home), urls)
        // exitApp opens the home launcher.
        first.bridge.exitApp()
        val launcher = shadowOf(first.activity).nextStartedActivity
        assertTrue(launcher.action == Intent.ACTION_MAIN && launcher.hasCategory(Intent.CATEGORY_HOME))

        first.bridge.restartApp()
        val again = shadowOf(first.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component?.className)
        // Both flags must be set, so the restart opens MainActivity in a fresh task.
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(newTask, again.flags and newTask)
        // As on a device, the new activity is up before the old one is destroyed.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, again).setup()
        first.controller.pause().stop().destroy()
        assertSame(restarted.get().findViewById<FrameLayout>(R.id.webview_container).getChildAt(0), WebEngine.webView)
        restarted.pause().stop().destroy()
        release(first)
    }

    @Test
    fun page404() {
        val h = start()
        val client = h.shadowWebView.webViewClient
        // A minimal request with only the URL and the main-frame flag varying.
        fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", mapOf(), null)
        fun shown() = h.shadowWebView.lastLoadDataWithBaseURL?.data
        h.bridge.set404Html("<h1>404</h1>")
        // A 404 on a subresource or on another host's main frame shows nothing. Only a main-frame
        // 404 under home shows the set HTML.
        client.onReceivedHttpError(h.webView, request(home + "logo.png", main = false), status(404))
        client.onReceivedHttpError(h.webView, request("http://other/"), status(404))
        assertNull(shown())
        client.onReceivedHttpError(h.webView, request(home + "missing"), status(404))
        assertEquals("<h1>404</h1>", shown())
        h.bridge.set404Html("<h1>unreachable</h1>")
        // A connection error on the home page shows the most recently set HTML.
        client.onReceivedError(h.webView, request(home), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        assertEquals("<h1>unreachable</h1>", shown())
    }

    @Test
    fun networkErrorPage() {
        val h = start()
        val cm = h.activity.getSystemService(ConnectivityManager::class.java)
        val up = cm.activeNetworkInfo
        val down = null // no active network
        // Sets the active network and advances the main looper by CHECK_INTERVAL_MS times checks,
        // so the network timer runs that many checks.
        fun network(info: NetworkInfo?, checks: Long = 1) {
            shadowOf(cm).setActiveNetworkInfo(info)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NetworkTimer.CHECK_INTERVAL_MS * checks))
        }
        fun shown() = h.shadowWebView.lastLoadDataWithBaseURL?.data
        h.bridge.setNetworkErrorHTMLPage("<p>offline</p>")
        // Offline shows the set page, and coming back online loads home again.
        network(down)
        assertEquals("<p>offline</p>", shown())
        urls.clear()
        network(up)
        assertEquals(listOf(home), urls)

        // While paused, two offline checks change nothing shown, and the old HTML stays as last
        // data. After resume, a zero-length idle already shows the new page, so no interval has to
        // pass.
        h.bridge.setNetworkErrorHTMLPage("<p>again</p>")
        h.controller.pause()
        network(down, 2)
        assertEquals("<p>offline</p>", shown())
        h.controller.resume()
        network(down, 0)
        assertEquals("<p>again</p>", shown())
        network(up) // the watch's shared state back as found
    }

    @Test
    fun startUpModeAfterBoot() {
        val h = start()
        // Broadcasts boot completion, runs the receiver and returns the activity it started, if
        // any.
        fun boot(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedActivity
        }
        // Start-up mode is off by default, so a boot opens nothing.
        assertNull(boot())
        h.bridge.enableStartUpMode()
        assertTrue(WebEngine(h.activity).isStartUpModeEnabled()) // kept past the engine that set it
        val opened = boot()
        assertEquals(MainActivity::class.java.name, opened?.component?.className)
        // NEW_TASK is required, because the activity is started from outside an activity.
        assertTrue(opened!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        h.bridge.disableStartUpMode()
        assertNull(boot())
    }

    @Test
    fun http() {
        val bridge = start().bridge
        // 80,000 bytes, which come back as two split parts below.
        val big = ByteArray(80_000) { ('a' + it % 26).code.toByte() }
        // The text has quotes, CRLF, a non-ASCII letter and U+2028 so that the page's quoting is
        // exercised. The server appends the User-Agent it received after "UA=".
        val text = "It's \"ok\"\r\nñ\u2028UA="
        serve("/text") { (text + it.requestHeaders.getFirst("User-Agent")).toByteArray() }
        serve("/missing", 404) { "gone".toByteArray() }
        serve("/big") { big }
        serve("/echo") { "${it.requestMethod} ${it.requestHeaders.getFirst("Content-Type")} ".toByteArray() + it.requestBody.readBytes() }
        val binary = ByteArray(256) { it.toByte() }
        serve("/bin") { binary }
        val refused = "http://127.0.0.1:${ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }}/"
        // Headers promise 100 bytes, then the connection drops after 3.
        val cut = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
        // Accepts three connections, one each for dropped a, b and c. It reads the request,
        // promises 100 bytes, sends 3 and closes.
        pool.execute { repeat(3) { cut.accept().use { s -> s.getInputStream().read(ByteArray(8192)); s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\ncut".toByteArray()) } } }
        val dropped = "http://127.0.0.1:${cut.localPort}/"
        bridge.getFromUrl("$base/text?a")
        bridge.getFromUrl("$base/text?b", "ZalrevelTV/1")
        bridge.getFromUrl("$base/missing")
        bridge.getFromUrl(refused)
        bridge.getFromUrlB64("$base/text?c")
        bridge.getFromUrlB64Splitted("$base/big")
        bridge.postFromUrlB64("$base/echo", "{\"a\":1}")
        bridge.getFromUrlB64("$base/bin")
        bridge.getFromUrlB64Splitted("$base/bin")
        bridge.getFromUrl(dropped + "a")
        bridge.getFromUrlB64(dropped + "b")
        bridge.getFromUrlB64Splitted(dropped + "c")

        // With no agent given, the client's default User-Agent is used, and it starts "okhttp/".
        assertTrue(result("$base/text?a").let { it.first == "200" && it.second.startsWith(text + "okhttp/") })
        assertEquals("200" to text + "ZalrevelTV/1", result("$base/text?b"))
        // An HTTP 404 is passed through with its code and body rather than reported as an error.
        assertEquals("404" to "gone", result("$base/missing"))
        assertTrue(failed(refused))
        assertTrue(String(decoded("$base/text?c")).startsWith(text + "okhttp/"))
        val parts = results("$base/big", 2, "setRequestResultSplitted")
        // The arguments are url, code, chunk, index and total: two chunks, indexed 0 and 1 of 2.
        // Joined, they decode back to all 80,000 bytes.
        assertEquals(listOf(listOf("200", 0, 2), listOf("200", 1, 2)), parts.map { listOf(it.getString(1), it.getInt(3), it.getInt(4)) })
        assertArrayEquals(big, Base64.decode(parts.joinToString("") { it.getString(2) }, Base64.DEFAULT))
        // The post sends its body as JSON with a utf-8 charset, and the echo returns method, type
        // and body.
        assertEquals("POST application/json; charset=utf-8 {\"a\":1}", String(decoded("$base/echo")))
        assertArrayEquals(binary, decoded("$base/bin"))
        // 256 bytes fit in one split part.
        assertArrayEquals(binary, Base64.decode(results("$base/bin", 1, "setRequestResultSplitted").single().getString(2), Base64.DEFAULT))
        // Bodies cut short fail in every mode, including the split one.
        assertTrue(failed(dropped + "a") && failed(dropped + "b"))
        assertTrue(results(dropped + "c", 1, "setRequestResultSplitted").single().let { it.getString(1) == "500" && it.getString(2).startsWith("Error: ") })
        cut.close()

        val arrived = CountDownLatch(1)
        // The handler signals that the request arrived and then holds its reply until the hold
        // latch is released.
        serve("/slow") { arrived.countDown(); hold.await(5, SECONDS); "late".toByteArray() }
        bridge.getFromUrl("$base/slow")
        assertTrue(arrived.await(5, SECONDS))
        bridge.cancelRequests()
        // Cancelling while the reply is held reports the request as failed.
        assertTrue(failed("$base/slow")) // its reply still held
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    fun deviceFacts() {
        val h = start()
        val bridge = h.bridge
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "2.5.0"; longVersionCode = 25 }
        // The version is the OS release, the versionName and the long version code, joined with
        // "|".
        assertEquals("${Build.VERSION.RELEASE}|2.5.0|25", bridge.version)
        assertEquals("1920x1080", bridge.screenSize)
        assertEquals(1920f to 1080f, bridge.width to bridge.height)
        assertEquals("Tivi Player", bridge.appName)

        val cm = h.activity.getSystemService(ConnectivityManager::class.java)
        // The link-local IPv6 address is skipped, so the IPv4 address is reported.
        val link = LinkProperties().apply { listOf("fe80::1/64", "192.168.1.20/24").forEach { addLinkAddress(LinkAddress(it)) } }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        assertEquals("192.168.1.20", bridge.IP)

        // "Stick 4k" lacks the manufacturer, so "Acme" is put in front. "acme tv" already starts
        // with it, so its words are only capitalized.
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Stick 4k")
        assertEquals("Acme Stick 4k", bridge.model)
        ShadowBuild.setModel("acme tv")
        assertEquals("Acme Tv", bridge.model)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", bridge.deviceId)
        // Changing ANDROID_ID after the first read changes nothing, so the first value is kept.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "other")
        assertEquals("a1b2", bridge.deviceId)
        // Either empty or six lowercase hex pairs.
        assertTrue(bridge.mACAddress, bridge.mACAddress.matches(Regex("|([0-9a-f]{2}:){5}[0-9a-f]{2}")))

        // The check is true only with accessibility on and a service from that package in the
        // enabled list.
        val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        assertFalse(bridge.isTalkBackEnabled)
        accessibility.setEnabled(true)
        val talkBack = AccessibilityServiceInfo().apply { componentName = ComponentName("com.google.android.marvin.talkback", ".TalkBack") }
        accessibility.setEnabledAccessibilityServiceList(listOf(talkBack))
        assertTrue(bridge.isTalkBackEnabled)
    }

    @Test
    fun screenHelpers() {
        val bridge = start().bridge
        val container = host!!.activity.findViewById<FrameLayout>(R.id.container)
        bridge.setBackgroundColor("#336699")
        // "#336699" becomes the opaque ARGB value 0xFF336699.
        assertEquals(0xFF336699.toInt(), (container.background as ColorDrawable).color)
        val b64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        // Raw base64 and a data URL both become a bitmap. Empty or undecodable input leaves the
        // black color in place.
        listOf(b64, "data:image/png;base64,$b64", "", "not base64!").forEachIndexed { i, image ->
            bridge.setBackgroundColor("#000000")
            bridge.setBackgroundImage(image)
            assertEquals(i < 2, container.background is BitmapDrawable) // empty or broken: ignored
        }

        bridge.simpleAlert("Title", "Message", "OK")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Title Message OK", "${shadowOf(dialog).title} ${shadowOf(dialog).message} ${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text}")

        fun toast() = ShadowToast.getTextOfLatestToast() to ShadowToast.getLatestToast().duration
        bridge.toastShot("short")
        assertEquals("short" to Toast.LENGTH_SHORT, toast())
        bridge.toastLong("long")
        assertEquals("long" to Toast.LENGTH_LONG, toast())
    }

    @Test
    fun keyboard() {
        val h = start()
        val bridge = h.bridge
        val decor = h.activity.window.decorView
        val display = shadowOf(h.activity.windowManager.defaultDisplay)
        // full is the window's height before any keyboard.
        val full = decor.height
        // The system's part: a keyboard shrinks the window's visible frame.
        fun keyboard(height: Int) {
            display.setHeight(full - height)
            decor.viewTreeObserver.dispatchOnGlobalLayout()
            ShadowLooper.idleMainLooper()
        }
        fun events() = scripts.filter { it.contains("Keyboard") }
        fun state() = bridge.isKeyboardOpen() to bridge.getKeyboardHeight()
        // The open event carries the keyboard's height in pixels.
        val opened = call("onKeyboardOpened", "${full / 3}")
        val closed = call("onKeyboardClosed")
        keyboard(full / 3)
        assertEquals(listOf(opened), events())
        assertEquals(true to full / 3, state())
        // One tenth of the window is under the threshold, so it counts as closed and the height is
        // 0.
        keyboard(full / 10) // under 15% of the window: no keyboard
        assertEquals(listOf(opened, closed), events())
        assertEquals(false to 0, state())

        keyboard(full / 3)
        // With the page focused, closeKeyboard sends a close event even though the display stays
        // shrunk.
        shadowOf(h.activity).setCurrentFocus(h.webView) // the page has the focus
        bridge.closeKeyboard()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(opened, closed, opened, closed), events())
        assertEquals(false to 0, state())

        keyboard(0)
        // Once the display is back at full height and the window is laid out at half, the ratio
        // comes to 2.
        decor.layout(0, 0, decor.width, full / 2) // Robolectric's WebView has no height: the window's counts
        assertEquals(2f, bridge.keyboardHeightRatio)
    }
}
