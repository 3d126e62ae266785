/*
 * Tests the bridge calls that reach the device: launching apps, intents and settings, reading the
 * installer, clearing app data, the home launcher and home role, APK download and install,
 * download then upload, HDMI-CEC and speech recognition. Each test drives Host's bridge and checks
 * the result through Robolectric shadows (started activities, package manager, dialogs, toasts,
 * recognizer) or through Host's test services such as packageService and hdmi. Network work goes
 * to loopback HttpServers, which store each request in received, and the test waits with waitFor,
 * which pumps the main looper while background threads finish. tearDown stops every server before
 * closing the host.
 */
package app.zalrevel.android

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.UserHandle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** Issue 8: apps and launcher, APK install, download and upload, HDMI-CEC and voice, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {
    private val host = Host()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads the package manager from the live activity on every access.
     */
    private val pm: PackageManager get() = host.activity.packageManager
    /**
     * Every read takes the next started activity off Robolectric's queue. A second read returns
     * the following one, or null when none was started since.
     */
    private val started get() = shadowOf(host.activity).nextStartedActivity
    /**
     * Every server started by serve is collected here so tearDown can stop it.
     */
    private val servers = mutableListOf<HttpServer>()

    @After
    fun tearDown() {
        // A delay of 0 stops each server without waiting for open exchanges.
        servers.forEach { it.stop(0) }
        host.close()
    }

    /** What each path of the loopback servers received: body, then "|auth=" and the Authorization header. */
    private val received = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** A loopback server answering [routes]: path -> (code, body), 404 otherwise; closed after the test. */
    private fun serve(routes: Map<String, Pair<Int, ByteArray>>): String {
        // Port 0 picks a free loopback port, and backlog 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            // ISO_8859_1 turns each byte into one char, so binary multipart bodies survive the
            // round trip. Only the last request to a path is kept, and a missing header is stored
            // as "|auth=null".
            received[path] = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1) +
                "|auth=" + ex.requestHeaders.getFirst("Authorization")
            // Any path not listed is answered 404 with "none", so serve(emptyMap()) makes every
            // download fail.
            val (code, body) = routes[path] ?: (404 to "none".toByteArray())
            // The exact body length is sent as Content-Length, so clients read the body
            // completely.
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Up to 1500 rounds of 10 ms sleep plus looper work, which is roughly 15 s before failing.
        repeat(1500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Binds a free port and closes it right away, so a later connection to that port is refused.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun launchAppAndGetAppVersion_forAnInstalledPackage_andOneNotThere() {
        val main = ComponentName("com.example.tv", "com.example.tv.Main")
        // versionName 2.5 and versionCode 25 are what getAppVersion joins as "2.5 (25)".
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = main.packageName; versionName = "2.5"; @Suppress("DEPRECATION") versionCode = 25
        })
        // An activity with a MAIN/LAUNCHER filter is what lets the package's launch intent
        // resolve.
        shadowOf(pm).addActivityIfNotPresent(main)
        shadowOf(pm).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })

        assertTrue(host.bridge.launchApp("com.example.tv"))
        assertEquals(main, started.component)
        assertEquals("2.5 (25)", host.bridge.getAppVersion("com.example.tv"))

        // An unknown package answers false, starts nothing and has an empty version.
        assertFalse(host.bridge.launchApp("com.example.missing"))
        assertNull(started)
        assertEquals("", host.bridge.getAppVersion("com.example.missing"))
    }

    @Test
    fun launchIntentAndLaunchSettings_startTheirActions_falseWhenNothingHandlesThem() {
        // Robolectric starts any intent while activity checking is off, so both calls report true.
        assertTrue(host.bridge.launchIntent(Settings.ACTION_WIFI_SETTINGS))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.action)
        assertTrue(host.bridge.launchSettings())
        assertEquals(Settings.ACTION_SETTINGS, started.action)

        // As on a device: an action nothing resolves fails to start, and the page hears false.
        shadowOf(app).checkActivities(true)
        // With checking on, the unresolved action throws inside the bridge, which answers false.
        // Settings then fails the same way.
        assertFalse(host.bridge.launchIntent("com.example.NO_SUCH_ACTION"))
        assertFalse(host.bridge.launchSettings())
        assertNull(started)
    }

    @Test
    fun installerAndInstallSource_followTheInstallingStore_andAnInstalledAppsDataIsCleared() {
        // With no installer recorded, the package name is empty and the source is "UNKNOWN".
        assertEquals("", host.bridge.getInstallerPackageName())
        assertEquals("UNKNOWN", host.bridge.getInstallSource())
        val own = host.activity.packageName
        // Each known installer package maps to its own source label, and any package outside the
        // list maps to OTHER_STORE.
        for ((installer, source) in listOf(
            "com.android.vending" to "PLAY_STORE", "com.amazon.venezia" to "AMAZON",
            "com.google.android.packageinstaller" to "MANUAL", "com.example.store" to "OTHER_STORE",
        )) {
            // The same package is passed as both the initiating and the installing package.
            shadowOf(pm).setInstallSourceInfo(own, installer, installer)
            assertEquals(installer, host.bridge.getInstallerPackageName())
            assertEquals(source, host.bridge.getInstallSource())
        }
        // The system's package service clears an installed app's data for the current user.
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        assertTrue(host.bridge.clearApplicationUserData("com.example.other"))
        // Host's package service records each clear as a pair of package and user id, and there is
        // exactly one.
        assertEquals(listOf("com.example.other" to UserHandle.myUserId()), host.packageService.cleared)
    }

    @Test
    fun launcherTools_clearDefaults_requestDefault_showLauncherSelection() {
        val home = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        val main = ComponentName(host.activity, MainActivity::class.java)
        // Makes this activity the preferred HOME handler, so clearDefaults has an entry to remove.
        @Suppress("DEPRECATION") pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(main), main)
        host.bridge.clearDefaults()
        assertEquals(0, pm.getPreferredActivities(mutableListOf(), mutableListOf(), host.activity.packageName))

        // requestDefault enables this activity's component and opens a chooser wrapping a HOME
        // intent.
        host.bridge.requestDefault()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main))
        val chooser = started
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_MAIN, inner.action)
        assertTrue(inner.hasCategory(Intent.CATEGORY_HOME))

        // The home role: asked for while not held, nothing when unavailable or already held.
        val roles = shadowOf(host.activity.getSystemService(Context.ROLE_SERVICE) as RoleManager)
        host.bridge.showLauncherSelection()
        assertNull(started)
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        host.bridge.showLauncherSelection()
        val request = started
        assertEquals("android.app.role.action.REQUEST_ROLE", request.action)
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        roles.addHeldRole(RoleManager.ROLE_HOME)
        host.bridge.showLauncherSelection()
        assertNull(started)
    }

    @Test
    fun installApk_downloadsWithProgress_andOpensTheInstallerThroughTheFileProvider() {
        // 20,000 bytes in a repeating pattern, so a partial or reordered copy would fail the
        // comparison below.
        val apk = ByteArray(20_000) { (it % 251).toByte() }
        val base = serve(mapOf("/app.apk" to (200 to apk)))

        host.bridge.installApk("$base/app.apk", "Updating")
        // Peeks instead of reading started, so the install intent stays queued for the next line.
        waitFor("the installer") { shadowOf(host.activity).peekNextStartedActivity() != null }

        val install = started
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The manifest's FileProvider serves the cached download under provider_paths' "cache".
        assertEquals("content://app.zalrevel.android.provider/cache/temp_installer.apk", install.dataString)
        // The grant flag lets the installer read the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(host.activity.cacheDir, "temp_installer.apk").readBytes())

        // The progress dialog takes the title passed to installApk and is dismissed once the
        // download ends. Its first child bar reached 100.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Updating", shadowOf(dialog).title)
        assertFalse(dialog.isShowing)
        val bar = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as ProgressBar
        assertEquals(100, bar.progress)
    }

    @Test
    fun installApp_aFailedDownloadSaysSoInAToast() {
        val base = serve(emptyMap())
        host.bridge.installApp("$base/missing.apk", "Updating")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed") == true }
        // After a failed download the dialog is dismissed and no installer is opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(started)
    }

    /**
     * The page hears exactly one of these two scripts when downloadAndUpload ends.
     */
    private val sentTrue = "window.sendCallback && window.sendCallback(true);"
    private val sentFalse = "window.sendCallback && window.sendCallback(false);"

    @Test
    fun downloadAndUpload_sendsTheFileWithTokenAndIdAsMultipart() {
        val base = serve(mapOf("/list.m3u" to (200 to "#EXTM3U\nchannel-one".toByteArray()), "/up" to (200 to "ok".toByteArray())))
        // The arguments are the download URL, the upload URL, the token and the id.
        host.bridge.downloadAndUpload("$base/list.m3u", "$base/up", "tok-1", "42")
        waitFor("the callback") { host.lastScript == sentTrue }

        val upload = received.getValue("/up")
        // Group 1 is the rest of the part's disposition line, such as the filename. Group 2 is the
        // content after the part's blank line, up to the next CR. The downloaded body has only LF
        // line breaks, so it fits in group 2 whole.
        fun part(name: String) = Regex("name=\"$name\"([^\r]*)\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n").find(upload)?.groupValues
        assertEquals(upload, "tok-1", part("token")?.get(2))
        assertEquals(upload, "42", part("id")?.get(2))
        assertEquals(upload, "#EXTM3U\nchannel-one", part("data")?.get(2))
        // The file part is named after the id with ".m3u".
        assertTrue(upload, part("data")!![1].startsWith("; filename=\"42.m3u"))
        // The token also travels as the raw Authorization header, with no scheme, so the record
        // ends in "|auth=tok-1".
        assertTrue(upload, upload.endsWith("|auth=tok-1"))
    }

    @Test
    fun downloadAndUpload_answersFalse_whenTheDownloadOrTheUploadFails() {
        // Only /list.m3u is served, so "/up" and "/denied" both answer 404 in this test.
        val base = serve(mapOf("/list.m3u" to (200 to "#EXTM3U".toByteArray())))
        for ((url, uploadUrl) in listOf(
            "$base/missing.m3u" to "$base/up", // download answers 404
            "http://127.0.0.1:${closedPort()}/list.m3u" to "$base/up", // download cannot connect
            "$base/list.m3u" to "http://127.0.0.1:${closedPort()}/up", // upload cannot connect
            "$base/list.m3u" to "$base/denied", // upload answered 404
        )) {
            // Overwrites lastScript, so the previous case's false cannot satisfy the next wait.
            host.webView.evaluateJavascript("reset", null)
            host.bridge.downloadAndUpload(url, uploadUrl, "tok", "7")
            waitFor("false for $url -> $uploadUrl") { host.lastScript == sentFalse }
        }
        // The failed downloads never tried an upload, and the upload that could not connect never
        // reached this server.
        assertFalse(received.containsKey("/up"))
    }

    @Test
    fun hdmiCec_onePlaybackDevice_turnsTheTvOnAndPutsItInStandby() {
        val b = host.bridge
        assertTrue(b.isHdmiCecAvailable())
        // With the feature, manager and binder all present, the status line starts by saying so.
        assertTrue(b.getHdmiCecStatus(), b.getHdmiCecStatus().startsWith("isHdmiCecAvailable: true, feature=true, manager=true, binder=true"))
        // Both pairs leave the same status lines, "turnOnTv" and "turnOffTv", so the status does
        // not show which bridge name was called.
        for ((on, off) in listOf(b::turnOnTv to b::turnOffTv, b::sendHdmiCecOneTouchPlay to b::sendHdmiCecStandby)) {
            assertTrue(on())
            assertEquals("turnOnTv: oneTouchPlay sent, attempt=1", b.getHdmiCecStatus())
            ShadowLooper.idleMainLooper() // the answer comes after the call
            assertEquals("turnOnTv: oneTouchPlay result=SUCCESS(0), attempt=1", b.getHdmiCecStatus())
            assertTrue(host.hdmi.tvOn)
            assertTrue(off())
            assertEquals("turnOffTv: standby sent with HdmiPlaybackClient", b.getHdmiCecStatus())
            assertFalse(host.hdmi.tvOn)
        }

        // Standby follows one touch play a second after its answer.
        assertTrue(b.turnOffTvAfterOneTouchPlay())
        ShadowLooper.idleMainLooper()
        assertEquals("oneTouchPlay: result=0", b.getHdmiCecStatus())
        assertTrue(host.hdmi.tvOn)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("turnOffTv: standby sent with HdmiPlaybackClient", b.getHdmiCecStatus())
        assertFalse(host.hdmi.tvOn)
    }

    @Test
    fun hdmiCec_anUnpluggedTv_answersTargetNotAvailable_andOneTouchPlayIsTriedThreeTimesFiveSecondsApart() {
        // A disconnected TV makes Host's HDMI service answer TARGET_NOT_AVAILABLE (3).
        host.hdmi.tvConnected = false
        assertTrue(host.bridge.turnOnTv())
        // Each round runs the answer, shows that nothing changes after 4 s, and lets the fifth
        // second start the next attempt.
        for (attempt in 1..3) {
            ShadowLooper.idleMainLooper()
            val answered = "turnOnTv: oneTouchPlay result=TARGET_NOT_AVAILABLE(3), attempt=$attempt"
            assertEquals(answered, host.bridge.getHdmiCecStatus())
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
            assertEquals(answered, host.bridge.getHdmiCecStatus()) // the next attempt waits 5 s
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        // Five seconds after the third answer no fourth attempt has started, so the status still
        // shows attempt 3.
        assertEquals("turnOnTv: oneTouchPlay result=TARGET_NOT_AVAILABLE(3), attempt=3", host.bridge.getHdmiCecStatus())
        assertFalse(host.hdmi.tvOn)
    }

    @Test
    fun hdmiCec_withNoControlService_everyCallAnswersFalse_andTheStatusSaysWhy() {
        // Without the hdmi_control service there is no manager or binder, while the feature flag
        // stays true.
        ShadowServiceManager.setServiceAvailability("hdmi_control", false)
        val b = host.bridge
        assertFalse(b.isHdmiCecAvailable())
        assertTrue(b.getHdmiCecStatus(), b.getHdmiCecStatus().startsWith("isHdmiCecAvailable: false, feature=true, manager=false, binder=false"))
        for (call in listOf(b::turnOnTv, b::sendHdmiCecOneTouchPlay)) {
            assertFalse(call())
            assertEquals("turnOnTv: manager is null", b.getHdmiCecStatus())
        }
        // All three standby paths answer false with the same status.
        for (call in listOf(b::turnOffTv, b::sendHdmiCecStandby, b::turnOffTvAfterOneTouchPlay)) {
            assertFalse(call())
            assertEquals("turnOffTv: service result=false", b.getHdmiCecStatus())
        }
        // Runs anything the failed calls posted, so it cannot leak into teardown.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun voice_asksForTheMicrophone_listensInTheSetLanguageOnceGranted_andTellsThePage() {
        // The page calls from its own thread, as the web view's bridge does.
        var languageSet = false
        // join waits for the call, so the check sees its answer. The language itself takes effect
        // through the main looper, which the next line runs.
        Thread { languageSet = host.bridge.setLanguageForRecognition("es", "ES") }.apply { start(); join() }
        assertTrue(languageSet)
        ShadowLooper.idleMainLooper()

        // Without RECORD_AUDIO the bridge only asks for it. The recognizer exists afterward but
        // has not been given an intent to listen with.
        host.bridge.startVoice()
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        ShadowLooper.idleMainLooper()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertNull(recognizer.lastRecognizerIntent)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.bridge.startVoice()
        ShadowLooper.idleMainLooper()
        val listening = recognizer.lastRecognizerIntent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.action)
        // Language and country are joined as "es-ES".
        assertEquals("es-ES", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        // Runs posted callbacks and then returns the last script sent to the page.
        fun heard() = ShadowLooper.idleMainLooper().let { host.lastScript }
        recognizer.triggerOnReadyForSpeech(Bundle())
        assertEquals("window.Android.voiceCallbacks.onStart()", heard())
        recognizer.triggerOnEndOfSpeech()
        assertEquals("window.Android.voiceCallbacks.onEnd()", heard())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("it's \"news\"", "its news"))
        })
        // Only the first result reaches the page, JSON-quoted, so its inner quotes arrive escaped.
        assertEquals("window.Android.voiceCallbacks.onResult(\"it's \\\"news\\\"\")", heard())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("window.Android.voiceCallbacks.onError()", heard())

        // Stopping is requested from another thread, like the page's own calls.
        Thread { host.bridge.stopVoice() }.apply { start(); join() }
        ShadowLooper.idleMainLooper() // stopping runs on the main thread without failing
    }
}
