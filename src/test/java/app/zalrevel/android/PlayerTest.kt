/*
 * Drives the main player through the page bridge under Robolectric and checks what reaches
 * ExoPlayer, the VLC view and the page. Each test gets a fresh Host. The PageScripts shadow
 * records every script the app evaluates in the WebView, so heard() can find a page callback from
 * anywhere in the run, while Host.lastScript holds only the latest one. Media are silent WAVs that
 * wav() writes to temp files. until() polls a condition while sleeping on the test thread and
 * idling the main looper, so both ExoPlayer's own thread and main-looper callbacks make progress.
 * The companion helpers are also used by PlaybackServiceTest.
 */
package app.zalrevel.android

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player.REPEAT_MODE_ONE
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.test.core.app.ApplicationProvider
import app.zalrevel.android.Engine.Player
import app.zalrevel.android.Engine.WebAppInterface
import app.zalrevel.android.players.PlainHttpFallbackDataSource
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** The main player's jobs as the page drives them through the "Android" bridge, on WAVs it writes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerTest.PageScripts::class])
class PlayerTest {
    /** Keeps every script the app runs in the page (ShadowWebView keeps only the last). */
    @Implements(WebView::class)
    class PageScripts : ShadowWebView() {
        /**
         * Records the script first, then hands it to ShadowWebView so that shadow's own handling
         * still happens.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * Static, so it spans Host instances, and setUp clears it before each test; the
             * copy-on-write list lets heard() iterate while scripts are still being added.
             */
            val scripts = CopyOnWriteArrayList<String>()
        }
    }

    companion object {
        /** A silent 8 kHz 16-bit mono PCM WAV of [seconds]. */
        fun wav(seconds: Int): String {
            // Bytes of sample data at 8000 samples a second of 2 bytes each, so wav(2) has 32000
            // data bytes in a 32044-byte buffer.
            val data = seconds * 16000
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size counts everything after its first 8 bytes, which is 36 header bytes
            // plus the data: 32036 for wav(2).
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            // A 16-byte fmt chunk: PCM format, one channel, 8000 Hz, 16000 bytes per second,
            // 2-byte frames and 16 bits per sample.
            b.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(data)
            // The data after the header stays zeroed, which is silence in 16-bit PCM; initPlayer
            // is given the file: URI that this returns.
            val file = File.createTempFile("tone", ".wav").apply { deleteOnExit(); writeBytes(b.array()) }
            return file.toURI().toString()
        }

        /** Lets ExoPlayer's thread and the main looper run until [done], for at most 60 s (a loaded host is slow). */
        fun until(done: () -> Boolean) {
            // A wall-clock limit; when it passes, check throws IllegalStateException with "timed
            // out" and the test fails.
            val end = System.currentTimeMillis() + 60_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // The sleep gives other threads real time, and idling advances the main looper's
                // clock by 20 ms and runs whatever is due.
                Thread.sleep(10)
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Starts [url] paused and waits until it is prepared. Robolectric's AudioTrack counts all it
         * is given as played, so even a paused ExoPlayer may run on to ENDED: READY and ENDED both
         * do. The WAV is shorter than ExoPlayer's 50 s buffer, else it could stay BUFFERING.
         */
        fun prepared(page: WebAppInterface, url: String = wav(40), adTag: String = "") {
            // Starts at position 0 with the given ad tag; pausing right away means playback never
            // starts on its own.
            page.initPlayer(url, 0, adTag)
            page.pause()
            // Waits for sate 3 or 4, the READY and ENDED of the note above.
            until { page.sate >= 3 }
        }
    }

    /**
     * Nullable so the last test can take over closing the host; h fails fast if the host is used
     * after that.
     */
    private var host: Host? = null
    private val h get() = host!!
    private val page get() = h.bridge
    private val exo get() = h.activity.exoPlayerView.player!!
    /**
     * True if any script so far called window.<call>(, whatever its arguments.
     */
    private fun heard(call: String) = PageScripts.scripts.any { it.contains("window.$call(") }

    @Before
    fun setUp() {
        PageScripts.scripts.clear()
        host = Host()
    }

    @After
    fun tearDown() {
        host?.close()
        // The fallback data source keeps a static set of authorities; clearing it stops one test's
        // entries from carrying over into later tests in the same JVM.
        ReflectionHelpers.getStaticField<MutableSet<String>>(PlainHttpFallbackDataSource::class.java, "plainHttpAuthorities").clear()
    }

    @Test
    fun setPlayerShowsOnlyThatEnginesView() {
        // Each engine has its own view, and switching engine hides the other one.
        val exoView = h.activity.findViewById<View>(R.id.idExoPlayerVIew)
        val vlcView = h.activity.findViewById<View>(R.id.vlc_parent)
        page.setPlayer("VLC")
        assertEquals(View.GONE, exoView.visibility)
        assertEquals(View.VISIBLE, vlcView.visibility)
        page.setPlayer("EXO")
        assertEquals(View.VISIBLE, exoView.visibility)
        assertEquals(View.GONE, vlcView.visibility)
    }

    /** Repeating, the WAV plays on long enough for time updates; then it plays to its end. */
    @Test
    fun exoPlaysAWavToItsEndAndThePageHearsEachEvent() {
        // Repeat one loops the 2 s WAV, so it keeps playing until a time update reaches the page.
        page.repeatMode("one")
        page.initPlayer(wav(2))
        until { heard("androidPlayerTimeUpdate") }
        assertEquals(REPEAT_MODE_ONE, exo.repeatMode)
        page.repeatMode("off")
        // With repeat off, the WAV runs to its end, which is sate 4.
        until { page.sate == 4 }
        for (call in listOf("buffering", "tracksDetected", "streamEnded")) assertTrue(call, heard(call))
        // The exact script text, in which the page callback is guarded by a check that
        // window.isPlayingChanged exists.
        assertTrue(PageScripts.scripts.contains("window.isPlayingChanged && window.isPlayingChanged(true);"))
        assertTrue(PageScripts.scripts.contains("window.isPlayingChanged && window.isPlayingChanged(false);"))
    }

    @Test
    fun initPlayerStartsAtTheGivenSecondAndWithAnAdTagPlaysTheContent() {
        // Starts at second 30; the position already reads 30 before preparing ends.
        page.initPlayer(wav(40), 30)
        page.pause()
        assertEquals(30L, page.currentTime)
        until { page.sate >= 3 }
        assertEquals(40L, page.videoDuration)

        // Only the media item's ads configuration is checked here, not any ad playback.
        prepared(page, adTag = "http://127.0.0.1:9/ads.xml")
        assertEquals("http://127.0.0.1:9/ads.xml", exo.currentMediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri.toString())
    }

    /** The HTTPS URL on a custom port meets a plain-HTTP server (it answers a TLS hello with a 400). */
    @Test
    fun userAgentReachesTheServerFromBothEnginesAndHttpsFallsBackToPlainHttp() {
        // The bytes of a 1 s WAV, sent as the body of every plain HTTP response.
        val body = File(java.net.URI(wav(1))).readBytes()
        val agents = CopyOnWriteArrayList<String>()
        // Listens on loopback only, on a free port, with a backlog of 8.
        val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            // runCatching keeps the loop alive past a failed connection; once use {} below closes
            // the socket, accept throws and isClosed ends the loop.
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    val input = socket.getInputStream().buffered().apply { mark(1) }
                    val out = socket.getOutputStream()
                    // A first byte of 0x16, which is how a TLS handshake record starts, gets a
                    // 400, so the HTTPS attempt fails and the player has to retry over plain HTTP.
                    if (input.read() == 0x16) return@use out.write("HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray())
                    input.reset()
                    // ISO-8859-1 maps each header byte to one char, and the headers end at the
                    // first empty line.
                    val reader = input.bufferedReader(Charsets.ISO_8859_1)
                    generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }
                        .filter { it.startsWith("User-Agent:", true) }.forEach { agents += it.substringAfter(':').trim() }
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                }
            }
        }
        server.use {
            // HTTPS is aimed at the server's plain port with the user agent as the fourth
            // argument, so the agent arrives only once the fallback makes a plain HTTP request.
            page.initPlayer("https://127.0.0.1:${server.localPort}/a.wav", 0, "", "ExoAgent/1")
            until { "ExoAgent/1" in agents }
            // Switching to VLC releases the ExoPlayer.
            page.setPlayer("VLC")
            assertNull(h.activity.exoPlayerView.player)
            // VLC gets its user agent through initPlayerWithUA, and the same server has to see it.
            page.initPlayerWithUA("http://127.0.0.1:${server.localPort}/b.wav", 0, "", "VlcAgent/2")
            until { "VlcAgent/2" in agents }
        }
    }

    @Test
    fun drmConfigReachesTheMediaItemAndAnInvalidOneIsAPlayerError() {
        // The DRM JSON supplies the license URL and the request headers, and the scheme comes out
        // as Widevine.
        page.initPlayerDrm(wav(1), 0, "", null, "{\"licenseUrl\":\"http://127.0.0.1:9/lic\",\"headers\":{\"k\":\"v\"}}")
        ShadowLooper.idleMainLooper()
        val drm = exo.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("http://127.0.0.1:9/lic", drm.licenseUri.toString())
        assertEquals(mapOf("k" to "v"), drm.licenseRequestHeaders)

        // Destroyed first, so the null player checked below comes from the bad config and not from
        // the earlier player.
        page.destroyPlayer()
        // Malformed JSON: the page gets error code -1 with INVALID_DRM_CONFIG, and no player is
        // created.
        page.initPlayerDrm(wav(1), 0, "", null, "{licenseUrl")
        ShadowLooper.idleMainLooper()
        assertEquals("window.playerError && window.playerError(-1, \"INVALID_DRM_CONFIG\", \"invalid drm config\");", h.lastScript)
        assertNull(h.activity.exoPlayerView.player)
    }

    @Test
    fun aUrlThatFailsIsAPlayerErrorOnBothEngines() {
        // A missing file: ExoPlayer reports error code 2005, as both the code and the name.
        page.initPlayer("file:///nope")
        until { heard("playerError") }
        assertTrue(PageScripts.scripts.contains("window.playerError && window.playerError(2005, \"2005\", \"Source error\");"))
        page.setPlayer("VLC")
        page.initPlayer("file:///nope")
        // VLC reports a generic error with code 0, and until() waits for it to be the last script.
        until { h.lastScript == "window.playerError && window.playerError(0, \"Error\", \"Unknown Player Error\");" }
    }

    @Test
    fun exoControlsAndQueries() {
        prepared(page)
        page.play()
        assertTrue(exo.playWhenReady)
        page.pause()
        assertFalse(exo.playWhenReady)
        assertFalse(page.isPlaying)
        page.seekTo(20)
        assertEquals(20L, page.currentTime)
        page.setSpeed(2)
        // A speed of 0 is ignored, so the speed stays 2.
        page.setSpeed(0)
        assertEquals(2f, exo.playbackParameters.speed)
        page.setVolumeOfThePlayer(0.25f)
        assertEquals(0.25f, page.volumeOfThePlayer)
        // A custom duration overrides the reported one, and disabling it goes back to the WAV's 40
        // s.
        page.enableCustomDuration(500)
        assertEquals(500L, page.videoDuration)
        page.disableCustomDuration()
        assertEquals(40L, page.videoDuration)
        // The WAV has no video, so no resolution is found.
        assertEquals("Resolution not detected", page.videoResolution)
    }

    @Test
    fun tracksAreListedSelectedAndTextCanBeTurnedOff() {
        prepared(page)
        // The tracks JSON lists the WAV's audio track with its 8000 Hz rate and marks it selected.
        val audio = JSONObject(page.tracks).getJSONArray("audio").getJSONObject(0)
        assertEquals(8000, audio.getInt("sampleRate"))
        assertTrue(audio.getBoolean("selected"))
        assertEquals(audio.toString(), page.getSelectedTrack("audio"))
        // There is no video track, so the answer is an empty object.
        assertEquals("{}", page.getSelectedTrack("video"))

        // Selecting a video track that does not exist adds no override, while selecting the audio
        // one adds exactly one.
        page.selectTrack("video", 0, 0)
        assertTrue(exo.trackSelectionParameters.overrides.isEmpty())
        page.selectTrack("audio", 0, 0)
        assertEquals(1, exo.trackSelectionParameters.overrides.size)
        page.disableTextTrack()
        assertTrue(C.TRACK_TYPE_TEXT in exo.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun subtitleStyleAspectRatioAndLayout() {
        val view = h.activity.exoPlayerView
        // The 0.5 opacity scales the text colour's alpha: 0.5 of 255 comes out as 127.
        page.setSubtitleStyle("#FF0000", "#000000", 20, 0.5)
        val style = ReflectionHelpers.getField<CaptionStyleCompat>(view.subtitleView, "style")
        assertEquals(android.graphics.Color.argb(127, 255, 0, 0), style.foregroundColor)
        // An unparseable colour leaves the style as it was.
        page.setSubtitleStyle("red-ish", "#000000", 20, 1.0)
        assertEquals(style, ReflectionHelpers.getField(view.subtitleView, "style"))

        page.setAspectRatio("zoom")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        // An aspect ratio such as 16:9 gives FIT.
        page.setAspectRatio("16:9")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)

        val vlc = h.activity.findViewById<View>(R.id.vlc_parent)
        // Sizes are scaled from a 200 by 100 frame to the bridge's width and height: a width of
        // 100 of 200 becomes half of page.width, and a top of 20 of 100 a fifth of page.height,
        // for both engine views.
        page.setPlayerPositions(100, 50, 10, 20, 200, 100)
        for (v in listOf(view, vlc)) {
            val lp = v.layoutParams as FrameLayout.LayoutParams
            assertEquals((100 * page.width / 200).toInt(), lp.width)
            assertEquals((20 * page.height / 100).toInt(), lp.topMargin)
        }
        // Full screen resets the views to MATCH_PARENT.
        page.setPlayerFullScreen()
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, vlc.layoutParams.width)
    }

    @Test
    fun vlcPlaysAWavWithItsControlsAndEvents() {
        page.setPlayer("VLC")
        // A volume set before init carries over into VLC's playback.
        page.setVolumeOfThePlayer(0.5f)
        // A 4 s WAV from second 1, which idling the looper starts.
        page.initPlayer(wav(4), 1)
        ShadowLooper.idleMainLooper()
        assertTrue(page.isPlaying)
        assertEquals(4L, page.videoDuration)
        assertEquals(1L, page.currentTime)
        assertEquals(0.5f, page.volumeOfThePlayer)
        for (call in listOf("vout", "tracksDetected", "isPlayingChanged")) assertTrue(call, heard(call))
        // seekToVlc takes a fraction of the duration: 0.5 of 4 s is 2 s.
        page.seekToVlc(0.5f)
        assertEquals(2L, page.currentTime)
        page.seekTo(3)
        assertEquals(3L, page.currentTime)
        page.pause()
        ShadowLooper.idleMainLooper()
        assertEquals("window.isPlayingChanged && window.isPlayingChanged(false);", h.lastScript)
        page.play()
        // From 3 s, two seconds of looper time run the WAV to its end at 4 s, with time updates on
        // the way.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(heard("androidPlayerTimeUpdate"))
        assertTrue(heard("streamEnded"))
        assertEquals(4, page.sate)
    }

    @Test
    fun destroyPlayerStopsAndInitStartsAgain() {
        prepared(page)
        // Destroying releases the player and reports sate 1 and not playing; a new init then has
        // to prepare again.
        page.destroyPlayer()
        assertNull(h.activity.exoPlayerView.player)
        assertEquals(1, page.sate)
        assertFalse(page.isPlaying)
        page.initPlayer(wav(40))
        until { page.sate >= 3 }
    }

    @Test
    fun mainActivitysEndReleasesThePlayerAndLeavesTheService() {
        page.initPlayer(wav(40))
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Matches any bound connection whose class is Player or a class nested in it, by name
        // prefix.
        fun playerBound() = app.boundServiceConnections.any { it.javaClass.name.startsWith(Player::class.java.name) }
        assertTrue(playerBound())
        val ended = h
        // host is cleared so tearDown does not close it a second time.
        host = null
        ended.close()
        // Closing the host ends the activity, which releases the player and unbinds from the
        // service.
        assertNull(ended.activity.exoPlayerView.player)
        assertFalse(playerBound())
    }
}
